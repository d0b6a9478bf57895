// Stand-in for Fabric's Kit (not served by Maven Central): a module handed to Fabric at start.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's generic Kit, declares no methods to implement.
 */
public abstract class Kit {
}
