/*
 * Immutable record of one effect: a position, a drawable resource id and a name. The constructor
 * sets them once and does no checks.
 */
package com.lorrilin.adapters;

public class EffectsModel {
    private final int position;
    private final int drawable;
    private final String name;

    public EffectsModel(int position, int drawable, String name) {
        this.position = position;
        this.drawable = drawable;
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getName() {
        return name;
    }
}
