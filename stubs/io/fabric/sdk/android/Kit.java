// Stand-in for Fabric (io.fabric.sdk.android, not served): a reporting kit started by Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty, where the library's Kit declares getIdentifier, getVersion and doInBackground.
 */
public abstract class Kit {
}
