/*
 * Empty holder whose extension registration hook registers nothing; it cannot be instantiated.
 */
package com.sytenia.campfire;

import com.google.protobuf.ExtensionRegistryLite;

public final class Datastore {

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    private Datastore() {}
}
