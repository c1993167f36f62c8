/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteStatement: SQLCipher's
 * native library can't be loaded here, so the statement is the platform's SQLite statement.
 * Only the members the app calls.
 */
package net.zetetic.database.sqlcipher;

public final class SQLiteStatement implements java.io.Closeable {
    public final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public final void bindString(int index, String value) {
        this.statement.bindString(index, value);
    }

    public final void bindLong(int index, long value) {
        this.statement.bindLong(index, value);
    }

    public final void clearBindings() {
        this.statement.clearBindings();
    }

    public final void execute() {
        this.statement.execute();
    }

    @Override
    public final void close() {
        this.statement.close();
    }
}
