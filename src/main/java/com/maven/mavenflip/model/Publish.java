package com.maven.mavenflip.model;

import java.util.ArrayList;

public class Publish {

    private int dbId;
    private String cd;
    private String titulo;
    private String capa;
    private String cliente;
    private String type;
    private int categoria;
    private String periodicidade;
    private String prefix;
    private String sobre;
    private String backgroundlandscape;
    private String backgroundportrait;
    private String lojaProdutoUrl;
    private String categoryIssueUrl;
    private String ep;
    private String installUrl;
    private String pushUrl;
    private String postItUrl;
    private String registerUrl;
    private String cadastroUrl;
    private String forgetUrl;
    private String urlForgetUsername;
    private String permissionUrl;
    private String contactUrl;
    private boolean allowForget;
    private boolean allowRegister;
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCapa() {
        return capa;
    }

    public void setCapa(String capa) {
        this.capa = capa;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSobre() {
        return sobre;
    }

    public void setSobre(String sobre) {
        this.sobre = sobre;
    }

    public String getBackgroundlandscape() {
        return backgroundlandscape;
    }

    public void setBackgroundlandscape(String backgroundlandscape) {
        this.backgroundlandscape = backgroundlandscape;
    }

    public String getBackgroundportrait() {
        return backgroundportrait;
    }

    public void setBackgroundportrait(String backgroundportrait) {
        this.backgroundportrait = backgroundportrait;
    }

    public String getLojaProdutoUrl() {
        return lojaProdutoUrl;
    }

    public void setLojaProdutoUrl(String lojaProdutoUrl) {
        this.lojaProdutoUrl = lojaProdutoUrl;
    }

    public String getCategoryIssueUrl() {
        return categoryIssueUrl;
    }

    public void setCategoryIssueUrl(String categoryIssueUrl) {
        this.categoryIssueUrl = categoryIssueUrl;
    }

    public String getEp() {
        return ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getPostItUrl() {
        return postItUrl;
    }

    public void setPostItUrl(String postItUrl) {
        this.postItUrl = postItUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getCadastroUrl() {
        return cadastroUrl;
    }

    public void setCadastroUrl(String cadastroUrl) {
        this.cadastroUrl = cadastroUrl;
    }

    public String getForgetUrl() {
        return forgetUrl;
    }

    public void setForgetUrl(String forgetUrl) {
        this.forgetUrl = forgetUrl;
    }

    public String getUrlForgetUsername() {
        return urlForgetUsername;
    }

    public void setUrlForgetUsername(String urlForgetUsername) {
        this.urlForgetUsername = urlForgetUsername;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public void setPermissionUrl(String permissionUrl) {
        this.permissionUrl = permissionUrl;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public boolean getAllowForget() {
        return allowForget;
    }

    public void setAllowForget(boolean allowForget) {
        this.allowForget = allowForget;
    }

    public boolean getAllowRegister() {
        return allowRegister;
    }

    public void setAllowRegister(boolean allowRegister) {
        this.allowRegister = allowRegister;
    }

    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }

}
