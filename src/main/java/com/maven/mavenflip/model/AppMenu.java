package com.maven.mavenflip.model;

import java.util.ArrayList;

/**
 * One node of the category menu JSON (three levels through filhos). The fields keep the JSON
 * names, so Gson fills them directly; type is the level the drawer sets.
 */
public class AppMenu implements Cloneable {

    public Integer id;
    public String nome;
    public String color;
    public String bgcolor;
    public String selcolor;
    public ArrayList<AppMenu> filhos;
    public int type;

    /**
     * Copies the node with fresh lists of copied children, so a favourite copy can be changed
     * without changing the menu it came from.
     */
    @Override
    public Object clone() {
        AppMenu copy = copyAppMenu(this);
        if (filhos != null) {
            copy.filhos = new ArrayList<AppMenu>();
            for (AppMenu filho : filhos) {
                copy.filhos.add((AppMenu) filho.clone());
            }
        }
        return copy;
    }

    public AppMenu copyAppMenu(AppMenu item) {
        AppMenu copy = new AppMenu();
        copy.id = item.id;
        copy.nome = item.nome;
        copy.color = item.color;
        copy.bgcolor = item.bgcolor;
        copy.selcolor = item.selcolor;
        copy.filhos = item.filhos;
        copy.type = item.type;
        return copy;
    }
}
