package io.realm;

/**
 * The accessors Realm adds to RangeSetting. Integer members accept and return null, while
 * realmGet$count, realmSet$count, realmGet$enabled and realmSet$enabled cannot.
 */
public interface app_model_RangeSettingRealmProxyInterface {
    public void realmSet$minimum( Integer minValue );

    public int realmGet$count();

    public void realmSet$maximum( Integer maxValue );

    public void realmSet$step( Integer step );

    public Integer J9();

    public void realmSet$defaultValue( Integer def );

    public void realmSet$count( int count );

    public boolean realmGet$enabled();

    public Integer e5();

    public Integer f4();

    public void realmSet$enabled( boolean active );

    public Integer q4();
}
