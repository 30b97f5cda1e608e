package com.wellerix.hivecommon.api;

import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCancelOperationResp;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationResp;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TCloseSessionResp;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * The Thrift client of one connection. The foreground thread and the background fetchers share
 * it, so each call is serialised: a request and its response never interleave with another's.
 */
public class HS2ClientWrapper extends TCLIService.Client
{
    /**
     * Used only for the entry trace of each call.
     */
    private final ILogger m_log;

    /**
     * @param protocol the protocol over the connection's transport.
     * @param log the connection's logger.
     */
    public HS2ClientWrapper(TProtocol protocol, ILogger log)
    {
        // A Thrift client built from one protocol reads and writes through that same protocol,
        // which is why calls must not overlap.
        super(protocol);
        m_log = log;
    }

    /**
     * Every override is synchronized on this client; an unsynchronized call could send while
     * another call is still reading its response.
     */
    @Override
    public synchronized TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException
    {
        // The entry trace is written after the lock is taken, so it marks when the call starts,
        // not when it was requested.
        LogUtilities.logFunctionEntrance(m_log);
        return super.OpenSession(req);
    }

    @Override
    public synchronized TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.CloseSession(req);
    }

    @Override
    public synchronized TGetInfoResp GetInfo(TGetInfoReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.GetInfo(req);
    }

    @Override
    public synchronized TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
            throws TException
    {
        // Logs the full statement text.
        LogUtilities.logFunctionEntrance(m_log, req.getStatement());
        return super.ExecuteStatement(req);
    }

    @Override
    public synchronized TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
            throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.GetOperationStatus(req);
    }

    /**
     * Takes the same lock, so a cancel waits until any call in progress on this client, such as a
     * long fetch, returns.
     */
    @Override
    public synchronized TCancelOperationResp CancelOperation(TCancelOperationReq req)
            throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.CancelOperation(req);
    }

    @Override
    public synchronized TCloseOperationResp CloseOperation(TCloseOperationReq req)
            throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.CloseOperation(req);
    }

    @Override
    public synchronized TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException
    {
        // Logs the requested row limit, not the rows.
        LogUtilities.logFunctionEntrance(m_log, req.getMaxRows());
        return super.FetchResults(req);
    }

    @Override
    public synchronized TGetResultSetMetadataResp GetResultSetMetadata(
            TGetResultSetMetadataReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_log);
        return super.GetResultSetMetadata(req);
    }

    @Override
    public synchronized TGetTablesResp GetTables(TGetTablesReq req) throws TException
    {
        // Logs the schema and table names of the request.
        LogUtilities.logFunctionEntrance(m_log, req.getSchemaName(), req.getTableName());
        return super.GetTables(req);
    }

    @Override
    public synchronized TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_log, req.getSchemaName(), req.getTableName());
        return super.GetColumns(req);
    }

    @Override
    public synchronized TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException
    {
        LogUtilities.logFunctionEntrance(m_log, req.getSchemaName());
        return super.GetSchemas(req);
    }
}
