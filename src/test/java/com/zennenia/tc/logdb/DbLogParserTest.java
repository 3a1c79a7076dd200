package com.zennenia.tc.logdb;

import com.zennenia.tc.reports.xl.XlReportWriter;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * How DbLogParser hands a decoded binary log record to its dispatcher, and how a report's early end
 * raised by the dispatcher reaches the parsing loop.
 */
class DbLogParserTest
{
    @Test
    void reportEndRequestedWhileHandlingADeniedPassKeepsItsCause()
    {
        DbLogParser parser = new DbLogParser();
        // The proxy throws EndRequest from every method, so whichever handler parseRecord calls
        // ends the report.
        parser.setEventDispatcher2((LogEventDispatcher) Proxy.newProxyInstance(
                LogEventDispatcher.class.getClassLoader(), new Class<?>[] {LogEventDispatcher.class},
                (proxy, method, args) -> { throw new XlReportWriter.EndRequest(); }));

        // header 0xFE, type 4 (pass denied, 8-bit device id), then device, direction, reason, 4 bytes, 8-byte key
        byte[] record = new byte[17];
        // -2 is 0xFE as a signed byte. The 17 bytes are five single bytes, then 4 bytes, then the
        // 8-byte key.
        record[0] = -2;
        record[1] = 4;

        // The early end must reach the caller wrapped in DbLogParserException, with EndRequest as
        // its cause.
        DbLogParser.DbLogParserException e = assertThrows(DbLogParser.DbLogParserException.class,
                () -> parser.parseRecord(new Date(), 1, 2, 0L, record, null));
        assertInstanceOf(XlReportWriter.EndRequest.class, e.getCause());
    }
}
