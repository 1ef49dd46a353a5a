/**
 * Exports the offlinecr package and requires the desktop, HTTP, locale data, crypto and
 * table.layout modules.
 */
module de.lorrevik.offlinecr{
    requires java.desktop;
    requires jdk.localedata;
    requires java.net.http;
    requires jdk.crypto.ec;
    requires table.layout;

    exports de.lorrevik.offlinecr;
}
