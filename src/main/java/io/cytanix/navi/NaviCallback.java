/*
 * Abstract callback with three integer lookups keyed by a light id and a release hook;
 * EngineNative.a takes one.
 */
package io.cytanix.navi;

public abstract class NaviCallback {

    public abstract int getCode(String lightId);

    public abstract int getNameId(String lightId);

    public abstract int getValue(String lightId);

    public abstract void release();

}
