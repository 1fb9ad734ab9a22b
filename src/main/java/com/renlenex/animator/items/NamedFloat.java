/*
 * Pairs a public name with a boxed Float value, which may be null.
 */
package com.renlenex.animator.items;

public class NamedFloat {
    public String name;
    public Float value;
    public NamedFloat(String name, Float value){
        this.name = name;
        this.value = value;
    }
}
