/*
 * Declares four abstract methods: two return a String, two each take one.
 */
package io.realm;

public interface k1_2 {
    public void E( String text );

    public String H();

    public String L3();

    public void b8( String key );
}
