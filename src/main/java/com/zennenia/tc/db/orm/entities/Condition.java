/*
 * Defines three comparison operators, each tied to one character by getSymbol. toString prints
 * that character and fromSymbol maps it back.
 */
package com.zennenia.tc.db.orm.entities;

public enum Condition {
    MORE {
        @Override
        public char getSymbol() {
            return '>';
        }
    },
    LESS {
        @Override
        public char getSymbol() {
            return '<';
        }
    },
    EQUAL {
        @Override
        public char getSymbol() {
            return '=';
        }
    };

    public abstract char getSymbol();

    @Override
    public String toString() {
        return String.valueOf(getSymbol());
    }

    public static Condition fromSymbol(char symbol) {
        for (Condition condition : values()) {
            if (condition.getSymbol() == symbol) {
                return condition;
            }
        }
        // Any other character fails here. For example, fromSymbol('!') throws
        // IllegalStateException.
        throw new IllegalStateException("Condition with symbol :[" + symbol + "] is not found");
    }
}
