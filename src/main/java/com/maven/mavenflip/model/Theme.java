/*
 * Holds theme settings, a theme URL, font and line colors as color strings, and a system-bar flag,
 * and copies them to and from the private SharedPreferences file named geral. saveTheme and
 * loadTheme use the same keys, so a load after a save restores the saved values, while a load with
 * nothing saved sets the strings to their empty defaults and the flag to false. Color strings are
 * only parsed on demand through Color.parseColor.
 */
package com.maven.mavenflip.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class Theme
{
    private String urlTheme;
    private String    fontColor;
    private String    lineColor;
    /**
     * Boxed so it can be null; getSystemBarWhite maps null to false.
     */
    private Boolean systemBarWhite;

    public String getUrlTheme() {
        return urlTheme;
    }

    public void setUrlTheme(String urlTheme) {
        this.urlTheme = urlTheme;
    }

    public String getFontColor() {
        return fontColor;
    }

    /**
     * Metodo que valida se a cor fontColor e valida
     */
    public boolean hasColorFontColor(){
        try {
            Color.parseColor(fontColor);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Metodo que devolve a cor dum parse ou 0
     */
    public int getColorFontColor() {
        // Any parse failure is logged and mapped to 0, so a caller cannot tell it apart from a
        // parsed color whose int value is 0; hasColorFontColor makes that distinction.
        try {
            return Color.parseColor(fontColor);
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getLineColor() {
        return lineColor;
    }

    /**
     * Metodo que valida se a cor ColorLineColor e valida
     */
    public boolean hasColorLineColor(){
        try {
            Color.parseColor(lineColor);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Metodo que devolve a cor dum parse
     */
    public int getColorLineColor() {
        // Unlike getColorFontColor this has no catch, so an unparsable lineColor throws to the
        // caller; check hasColorLineColor first.
        return Color.parseColor(lineColor);
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }


    public void saveTheme(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("geral", Context.MODE_PRIVATE).edit();
        editor.putString("themeUrlTheme", urlTheme);
        editor.putString("themeFontColor", fontColor);
        editor.putString("themeLineColor", lineColor);
        // Goes through the getter so a null flag is stored as false, since putBoolean takes a
        // primitive and unboxing null would throw.
        editor.putBoolean("systemBarWhite", getSystemBarWhite());
        // apply writes to disk asynchronously while the in-memory preferences see the change at
        // once.
        editor.apply();
    }
    public void loadTheme(Context context){
        SharedPreferences prefs = context.getSharedPreferences("geral", Context.MODE_PRIVATE);
        urlTheme = prefs.getString("themeUrlTheme","");
        fontColor = prefs.getString("themeFontColor","");
        lineColor = prefs.getString("themeLineColor","");
        systemBarWhite = prefs.getBoolean("systemBarWhite",false);

    }

    public Boolean getSystemBarWhite() {
        return systemBarWhite ==null?false:systemBarWhite;
    }

    public void setSystemBarWhite(Boolean systemBarWhite) {
        this.systemBarWhite = systemBarWhite;
    }
}
