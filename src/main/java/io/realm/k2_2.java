package io.realm;

/**
 * Integer members accept and return null, while D8, M4, X and i0 cannot.
 */
public interface k2_2 {
    public void B6( Integer minValue );

    public int D8();

    public void E1( Integer maxValue );

    public void E5( Integer step );

    public Integer J9();

    public void K7( Integer def );

    public void M4( int count );

    public boolean X();

    public Integer e5();

    public Integer f4();

    public void i0( boolean active );

    public Integer q4();
}
