/*
 * Abstract base with no members of its own; subclasses get everything from SqlUtils.
 */
package app.security;

import db.SqlUtils;

public abstract class ListBase extends SqlUtils {

}
