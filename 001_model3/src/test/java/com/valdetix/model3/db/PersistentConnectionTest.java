package com.valdetix.model3.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PersistentConnectionTest
{
    @Test
    void closeLeavesDelegateOpen() throws Exception
    {
        try (Connection delegate = DriverManager.getConnection("jdbc:h2:mem:x"))
        {
            Connection wrapper = new PersistentConnection(delegate);
            try (Statement stmt = wrapper.createStatement())
            {
                stmt.executeUpdate("CREATE TABLE t (v INTEGER)");
            }
            wrapper.close();

            assertFalse(delegate.isClosed());
            try (Statement stmt = new PersistentConnection(delegate).createStatement())
            {
                ResultSet rs = stmt.executeQuery("SELECT count(*) FROM t");
                assertTrue(rs.next());
                assertEquals(0, rs.getInt(1));
            }
        }
    }
}
