package com.zennenia.tc.tools;

import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.ClientLogin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Classes compiled from the source stored in CLASSES. Needs MariaDB with the program's schema and
 * the stand-in server (scripts/ci-services.sh); the stored class is removed afterwards.
 */
class DatabaseClassLoaderTest {

    private static final String NAME = "Stored53";

    @Test
    void aClassListedByItsParentLoadsAgainByName() throws Exception {
        ClientLogin.asSeededOperator();
        SqlConnection c = SqlPool.alloc();
        try {
            c.update("INSERT INTO CLASSES (NAME, PARENT, CODE) VALUES (?, ?, ?)", NAME, Runnable.class.getName(),
                    "public class " + NAME + " implements Runnable{public void run(){}}");
            DatabaseClassLoader loader = new DatabaseClassLoader();
            Class<?> listed = loader.loadClassesByParent(Runnable.class).iterator().next();
            assertSame(listed, loader.loadClass(NAME));
        } finally {
            c.update("DELETE FROM CLASSES WHERE NAME=?", NAME);
            SqlPool.release(c);
        }
    }
}
