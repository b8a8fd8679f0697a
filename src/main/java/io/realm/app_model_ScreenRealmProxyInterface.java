package io.realm;

import app.model.Client;
import model.Section;

/**
 * The accessors Realm adds to Screen. Client lists go through realmSet$clients and
 * realmGet$clients, and Section lists through realmSet$sections and realmGet$sections.
 */
public interface app_model_ScreenRealmProxyInterface {
    public void realmSet$clients( RealmList<Client> clients );

    public String realmGet$id();

    public void realmSet$sections( RealmList<Section> sections );

    public RealmList<Section> realmGet$sections();

    public void realmSet$id( String screenId );

    public RealmList<Client> realmGet$clients();
}
