// Stand-in for the host application's API (see README): marks a field kept in secure storage.
package org.jkiss.dbeaver.model.meta;

public @interface SecureProperty {
}
