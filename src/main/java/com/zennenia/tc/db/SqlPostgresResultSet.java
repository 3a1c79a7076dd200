package com.zennenia.tc.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Objects;

public final class SqlPostgresResultSet {

    /**
     * {@link ResultSet} proxy instance wrapper which serves getBoolean through getShort,
     * treating positive values as true. All other methods are passed to the wrapped instance.
     * @param resultSet a {@link ResultSet} instance to be wrapped
     * @return a wrapped {@link ResultSet} instance
     */
    public static ResultSet createPostgresResultSet(ResultSet resultSet) {
        // Only getBoolean is intercepted; every other ResultSet method goes straight through to
        // the wrapped instance.
        return (ResultSet) Proxy.newProxyInstance(
                SqlPostgresResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class},
                new SqlPostgresResultSetInvocationHandler(resultSet));
    }

    /**
     * InvocationHandler for {@link ResultSet} proxy instances.
     */
    private static class SqlPostgresResultSetInvocationHandler implements InvocationHandler {
        private final ResultSet resultSet;

        private SqlPostgresResultSetInvocationHandler(ResultSet resultSet) {
            this.resultSet = Objects.requireNonNull(resultSet);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            try {
                if ("getBoolean".equals(methodName)) {
                    // Use getShort for getBoolean method
                    Method originalMethod = ResultSet.class.getMethod("getShort", method.getParameterTypes());
                    short result = (short) originalMethod.invoke(resultSet, args);
                    // Only positive values count as true; 0 and negative values, and SQL NULL read
                    // as 0, give false.
                    return (result > 0);
                }
            } catch (InvocationTargetException e) {
                // The exception thrown by the driver is rethrown unwrapped, so callers see the
                // SQLException itself.
                throw e.getCause();
            } catch (Exception e) {
                // proceed to the original method
            }
            try {
                return method.invoke(resultSet, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

}
