package io.realm;

import app.model.Client;
import model.Section;

/**
 * Client lists go through S1 and i4, and Section lists through ba and ca.
 */
public interface k4_2 {
    public void S1( RealmList<Client> clients );

    public String a();

    public void ba( RealmList<Section> sections );

    public RealmList<Section> ca();

    public void g( String screenId );

    public RealmList<Client> i4();
}
