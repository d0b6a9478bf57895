// Stand-in for the crash-reporting SDK's Kit (obfuscated io.a.a.a.j): a module handed to the SDK at start.
package io.a.a.a;

public abstract class j {
}
