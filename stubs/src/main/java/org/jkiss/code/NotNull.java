// Stand-in for the host application's API (see README): marks a value that is never null.
package org.jkiss.code;

public @interface NotNull {
}
