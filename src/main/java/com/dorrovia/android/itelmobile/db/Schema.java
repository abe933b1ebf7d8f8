/*
 * Builds SQL create and drop statements for tables, views and indexes from small descriptor
 * objects, and runs them in bulk against a SQLCipher database. A schema keeps one ordered array of
 * statements. create executes them in array order. drop removes the indexes before the other
 * objects.
 */
package com.dorrovia.android.itelmobile.db;

import net.sqlcipher.database.SQLiteDatabase;

class Schema {
    final int version;
    final SqlStatement[] tables;

    protected static final String INTKEY = "INTEGER NOT NULL PRIMARY KEY";
    /**
     * Gives "INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT".
     */
    protected static final String INTKEY_AUTOINCREMENT = INTKEY.concat(" AUTOINCREMENT");

    public Schema(int version, SqlStatement ... tables) {
        this.version = version;
        this.tables = tables;
    }

    public void create(SQLiteDatabase db) {
        // Order matters here: a view or index fails to create if the table it names has not been
        // created earlier in the array.
        for (SqlStatement table : tables) {
            db.execSQL(table.createSql());
        }
    }

    /**
     * Runs two passes, first over the indexes only and then over everything else in array order.
     * Each drop uses "if exists", so objects already missing are skipped without an error.
     */
    public void drop(SQLiteDatabase db) {
        for (SqlStatement stmt : tables) {
            if (!(stmt instanceof Index)) {
                continue;
            }
            db.execSQL(stmt.dropSql());
        }
        for (SqlStatement stmt : tables) {
            if (stmt instanceof Index) {
                continue;
            }
            db.execSQL(stmt.dropSql());
        }
    }

    interface SqlExpression {
    }

    interface SqlStatement {
        String createSql();
        String dropSql();
    }
    static class Column implements SqlExpression {
        private final String name;
        private final String type;
        private String COLUMN_FMT = "%s %s";

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            // Yields "name type", for example "login TEXT". Table relies on StringBuilder.append
            // calling this method.
            return String.format(COLUMN_FMT, name, type);
        }
    }

    static class Table implements SqlStatement {
        final String name;
        private final SqlExpression[] params;

        public Table(String name, SqlExpression... params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String createSql() {
            // Each column is appended with a leading comma, and then the first comma is
            // overwritten with '('. For example, "create table t" plus ",a TEXT,b REAL" becomes
            // "create table t(a TEXT,b REAL)". This needs at least one column: with none, pos
            // equals the length and setCharAt throws.
            final StringBuilder sql = new StringBuilder(16 * params.length * 2);
            sql.append("create table ").append(name);
            final int pos = sql.length();
            for (SqlExpression param : params) {
                sql.append(',').append(param);
            }
            sql.setCharAt(pos, '(');
            sql.append(')');
            return sql.toString();
        }

        @Override
        public String dropSql() {
            return "drop table if exists " + name;
        }
    }

    static class Index implements SqlStatement {
        private final String name;
        private final String table;
        private final String[] columns;

        public Index(String name, Table table, String ... columns) {
            this.name = name;
            this.table = table.name;
            this.columns = columns;
        }

        @Override
        public String createSql() {
            final StringBuilder sql = new StringBuilder(32 + columns.length * 16);
            sql.append("create index idx_")
                    .append(name)
                    .append(" on ")
                    .append(table)
                    .append('(');
            for (String column : columns) {
                sql.append(column).append(',');
            }
            // Trims the trailing comma, so the columns ["user_id"] on table user give "create
            // index idx_user_by_user_id on user(user_id)".
            sql.setLength(sql.length() - 1);
            sql.append(')');
            return sql.toString();
        }

        @Override
        public String dropSql() {
            // Uses the same idx_ prefix that createSql adds, so the dropped name matches the
            // created one.
            return "drop index if exists idx_" + name;
        }
    }

    static class View implements SqlStatement {
        private final String select;
        private final String name;

        public View(String name, String select) {
            this.name = name;
            this.select = select;
        }

        @Override
        public String createSql() {
            return "create view " + name + " as " + select;
        }

        @Override
        public String dropSql() {
            return "drop view if exists " + name;
        }
    }
}
