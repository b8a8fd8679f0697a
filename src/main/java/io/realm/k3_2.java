/*
 * Declares accessors over one record shape and holds no state or logic; any implementing class
 * must supply every method. The types in play are RealmList collections of model classes, Strings,
 * java.util.Date, int, long, boolean and a boxed Float. Readers and writers for the same type are
 * not paired by name, so matching a getter to its setter means going by parameter and return types
 * rather than identifiers.
 */
package io.realm;

import app.model.Group;
import model.Item;
import app.model.ImageRecord;
import model.Layer;
import model.Logo;
import app.model.Occurrence;
import app.model.PlaceAttribute;
import app.model.PlaceGeo;
import model.Preset;
import app.model.Screen;
import app.model.Sheet;
import app.model.SheetAttachment;
import app.model.SheetImage;
import app.model.SheetVariationType;
import app.model.Tag;
import app.model.Technique;
import app.model.Translation;
import app.model.Variation;
import java.util.Date;

/**
 * Interface members are implicitly public and abstract, so the explicit modifiers change nothing.
 */
public interface k3_2 {
    /**
     * RealmList implements java.util.List, so callers may treat each returned collection as a
     * List, but implementers must produce a RealmList specifically.
     */
    public RealmList<Sheet> A2();

    public RealmList<PlaceAttribute> A4();

    public int A6();

    public Date B0();

    public void B3( boolean enabled );

    public void B8( int count );

    /**
     * Four members handle RealmList<Group>: C and z return one, while F and R accept one; nothing
     * here says which list each reads or writes.
     */
    public RealmList<Group> C();

    /**
     * Translation lists have two writers, C0 and m1, and two readers, V0 and w1.
     */
    public void C0( RealmList<Translation> translations );

    public RealmList<SheetVariationType> C4();

    public boolean C6();

    /**
     * C9 writes and M5 reads RealmList<PlaceGeo>; they are the only PlaceGeo members.
     */
    public void C9( RealmList<PlaceGeo> geos );

    /**
     * D1 and h7 are the only members that use long, so a timestamp-sized value passes through them
     * without narrowing to int.
     */
    public long D1();

    /**
     * Item, Layer, Logo and Preset are imported from the model package, unlike the other element
     * types, which come from app.model.
     */
    public void E2( RealmList<Item> items );

    public void E4( boolean visible );

    public void F( RealmList<Group> groups );

    public String F1();

    public void F7( boolean archived );

    public int F9();

    public void G8( String description );

    public void H7( String notes );

    public void I1( RealmList<Technique> techniques );

    public RealmList<Variation> I6();

    public void I7( boolean locked );

    public String Ia();

    public void J0( String label );

    public void K0( boolean hidden );

    public int K4();

    public void L0( RealmList<Tag> tags );

    public String L4();

    public String L7();

    public void M0( Date date );

    public RealmList<PlaceGeo> M5();

    public void N0( String owner );

    public void N1( boolean published );

    public void O0( String url );

    public boolean O8();

    public void P0( String code );

    public void P7( int level );

    public boolean Q7();

    public void Q8( String slug );

    public void R( RealmList<Group> members );

    public boolean R0();

    public void R5( RealmList<Occurrence> occurrences );

    public void R6( boolean pinned );

    public void S0( Date updatedAt );

    /**
     * S7 and o8 carry a single Screen rather than a list, so Screen is the only model type here
     * that is not wrapped in RealmList.
     */
    public void S7( Screen screen );

    public void T( String theme );

    public String T0();

    public void T1( RealmList<SheetAttachment> attachments );

    public boolean T8();

    public void U1( boolean offline );

    public void U2( String icon );

    public RealmList<Preset> U7();

    public void U9( RealmList<SheetImage> images );

    public void V( String tag );

    public RealmList<Translation> V0();

    public String V2();

    public String V5();

    public String W1();

    public void X3( RealmList<Variation> variations );

    public RealmList<Item> Y1();

    public RealmList<SheetAttachment> Y5();

    public void Y8( boolean flagged );

    public void Z( Date createdAt );

    /**
     * Float is boxed, unlike the int and boolean members, so Z1 and g0 can carry null;
     * auto-unboxing a null result into a float throws NullPointerException.
     */
    public void Z1( Float rating );

    public void Z4( String subject );

    public void Z7( boolean dirty );

    public String a();

    public String a0();

    public RealmList<Tag> a1();

    public void a2( String name );

    public RealmList<ImageRecord> a9();

    public void b( String title );

    public String b0();

    public String b6();

    public void b9( int priority );

    public String c();

    public void c0( String summary );

    public String c5();

    public void c8( String comment );

    public void d1( boolean reviewed );

    public void d8( String hint );

    /**
     * Several members exchange java.util.Date, which is mutable, so callers should not assume a
     * returned Date is a private copy.
     */
    public Date e0();

    public boolean e2();

    public String f();

    public String f1();

    public void f7( boolean valid );

    public void g( String ownerName );

    public Float g0();

    public void g5( int order );

    public void g7( RealmList<ImageRecord> imageRecords );

    public boolean g8();

    public boolean h6();

    public void h7( long timestamp );

    public String ha();

    public void i( boolean required );

    public void i1( String origin );

    public Date i2();

    public void ia( String subtitle );

    public void j4( boolean editable );

    public void k( String kind );

    public String k1();

    public int k4();

    public int k7();

    public String k8();

    public String ka();

    public RealmList<Technique> l5();

    public void l7( String author );

    public void l8( RealmList<Logo> logos );

    public void la( String detail );

    public boolean m();

    public String m0();

    public void m1( RealmList<Translation> translationItems );

    public void m4( String unit );

    public void m6( String note );

    public String n5();

    public RealmList<Layer> o1();

    public Screen o8();

    public void o9( boolean selected );

    public void p0( RealmList<Layer> layers );

    public boolean p3();

    public void p9( boolean val );

    public void q1( String email );

    public String q5();

    public boolean r1();

    public void r2( String badge );

    public RealmList<SheetImage> r4();

    public boolean r7();

    public String ra();

    public void s4( RealmList<PlaceAttribute> placeAttributes );

    public void s7( String format );

    public void s8( int revision );

    public void t4( String iconUrl );

    public boolean t6();

    public String t8();

    public boolean t9();

    public String u1();

    public void u4( RealmList<Sheet> sheets );

    public RealmList<Logo> u6();

    public String v0();

    public void v5( RealmList<SheetVariationType> variationTypes );

    public String w0();

    public RealmList<Translation> w1();

    public void w2( String category );

    public void w6( String place );

    public void w8( Date deadline );

    public Date x0();

    public String y1();

    public RealmList<Occurrence> y3();

    /**
     * y4 writes and U7 reads RealmList<Preset>; no other member touches Preset.
     */
    public void y4( RealmList<Preset> presets );

    public boolean y7();

    public String y8();

    public RealmList<Group> z();

    /**
     * za is the last of many boolean readers; as a primitive it can never be null, so no absent
     * state can be expressed through it.
     */
    public boolean za();
}
