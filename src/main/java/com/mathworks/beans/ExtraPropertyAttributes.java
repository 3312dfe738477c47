package com.mathworks.beans;

/**
 * Marks a class that reads the extra attributes a property descriptor can carry beside the
 * standard ones (DefaultKey, InitKey, ResetKey, SerializeKey, CopyKey, AbortSetKey,
 * ListenerKey, FactoryValueKey, EnumAndValueKey).
 */
public interface ExtraPropertyAttributes {
}
