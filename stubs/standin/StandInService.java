// Stand-in for an Impala server, used for tests and tries; not part of the driver.
package standin;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.service.cli.thrift.*;
import org.apache.thrift.TException;

/**
 * The TCLIService calls of the stand-in. Sessions and operations are kept by handle GUID; every
 * statement runs on a worker thread with an H2 connection of its own, so polling, cancelling
 * from another connection and concurrent sessions behave as on a real server.
 */
public final class StandInService implements TCLIService.Iface
{
    /** The session whose statement the current worker thread runs (for effective_user()). */
    private static final ThreadLocal<Session> s_current = new ThreadLocal<>();

    private static final String SCHEMATA =
            "SELECT schema_name FROM information_schema.schemata"
            + " WHERE schema_name NOT IN ('information_schema', 'public') ORDER BY 1";

    /** The tables; a condition and the order are appended at each use. */
    private static final String TABLES =
            "SELECT table_schema, table_name, table_type, COALESCE(remarks, '') FROM information_schema.tables"
            + " WHERE table_schema NOT IN ('information_schema', 'public')";

    /** The columns; a condition and the order are appended at each use. */
    private static final String COLUMNS =
            "SELECT c.table_schema, c.table_name, c.column_name, c.data_type, c.character_maximum_length,"
            + " c.numeric_precision, c.numeric_scale, COALESCE(c.remarks, ''), (SELECT e.data_type FROM"
            + " information_schema.element_types e WHERE e.object_schema = c.table_schema AND e.object_name"
            + " = c.table_name AND e.collection_type_identifier = c.dtd_identifier)"
            + " FROM information_schema.columns c WHERE c.table_schema NOT IN ('information_schema', 'public')";

    /** The user the transport authenticated on the current connection (SASL, HTTP Basic), or null. */
    final ThreadLocal<String> m_connUser = new ThreadLocal<>();

    /** {user, impala.doas.user} of every session opened, in order. */
    final List<String[]> m_opened = new CopyOnWriteArrayList<>();

    private final StandInServer m_server;

    private final StandInSql m_sql;

    private final ExecutorService m_workers = StandInServer.pool();

    private final Map<ByteBuffer, Session> m_sessions = new ConcurrentHashMap<>();

    private final Map<ByteBuffer, Op> m_ops = new ConcurrentHashMap<>();

    private static final class Session
    {
        final TSessionHandle m_handle = new TSessionHandle(newId());

        final Map<String, String> m_options = new ConcurrentSkipListMap<>();

        volatile String m_db = "default";

        boolean m_columnar;

        String m_user;

        String m_doAs;
    }

    private static final class Op
    {
        final Session m_session;

        final TOperationHandle m_handle;

        final CountDownLatch m_done = new CountDownLatch(1);

        TOperationState m_state = TOperationState.RUNNING_STATE;

        StandInResult m_result;

        SQLException m_error;

        int m_pos;

        Statement m_stmt;

        Thread m_worker;

        Op(Session in_session, TOperationType in_type, boolean in_hasResultSet)
        {
            m_session = in_session;
            m_handle = new TOperationHandle(newId(), in_type, in_hasResultSet);
        }

        synchronized void finish(StandInResult in_result, SQLException in_error)
        {
            if (TOperationState.RUNNING_STATE == m_state)
            {
                m_state = null == in_error ? TOperationState.FINISHED_STATE : TOperationState.ERROR_STATE;
                m_result = in_result;
                m_error = in_error;
            }
            m_stmt = null;
            m_worker = null;
            m_done.countDown();
        }

        synchronized void cancel()
        {
            if (TOperationState.RUNNING_STATE != m_state)
            {
                return;
            }
            m_state = TOperationState.CANCELED_STATE;
            try
            {
                if (null != m_stmt)
                {
                    m_stmt.cancel();
                }
            }
            catch (SQLException e)
            {
                // The interrupt below still stops the worker.
            }
            if (null != m_worker)
            {
                m_worker.interrupt();
            }
            m_done.countDown();
        }

        /** Waits for the end of the statement; the error status of a failed one, else null. */
        TStatus await() throws InterruptedException
        {
            m_done.await();
            synchronized (this)
            {
                return TOperationState.CANCELED_STATE == m_state ? error(new SQLException("Query Cancelled", "HY008"))
                        : null == m_error ? null : error(m_error);
            }
        }
    }

    StandInService(StandInServer in_server)
    {
        m_server = in_server;
        m_sql = new StandInSql(in_server.m_version);
    }

    /** The delegation user of the session running the current statement, else its authenticated user. */
    public static String effectiveUser()
    {
        Session s = s_current.get();
        return null == s ? null : null != s.m_doAs ? s.m_doAs : s.m_user;
    }

    /** Sleeps (interruptibly, so a cancel stops it) and returns true. */
    public static boolean sleep(long in_ms) throws InterruptedException
    {
        Thread.sleep(in_ms);
        return true;
    }

    /** Cancels every operation and stops the workers. */
    void shutdown()
    {
        m_ops.values().forEach(Op::cancel);
        m_workers.shutdownNow();
    }

    private static THandleIdentifier newId()
    {
        ByteBuffer guid = ByteBuffer.allocate(16);
        ByteBuffer secret = ByteBuffer.allocate(16);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        guid.putLong(a.getMostSignificantBits()).putLong(a.getLeastSignificantBits()).flip();
        secret.putLong(b.getMostSignificantBits()).putLong(b.getLeastSignificantBits()).flip();
        return new THandleIdentifier(guid, secret);
    }

    private static ByteBuffer key(THandleIdentifier in_id)
    {
        return null == in_id ? ByteBuffer.allocate(0) : ByteBuffer.wrap(in_id.getGuid());
    }

    private static TStatus ok()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(SQLException in_e)
    {
        TStatus s = new TStatus(TStatusCode.ERROR_STATUS);
        s.setErrorMessage(null == in_e.getMessage() ? in_e.toString() : in_e.getMessage());
        s.setErrorCode(in_e.getErrorCode());
        s.setSqlState(in_e.getSQLState());
        return s;
    }

    private static TStatus error(String in_message)
    {
        return error(new SQLException(in_message, "HY000"));
    }

    private Session session(TSessionHandle in_handle)
    {
        return null == in_handle ? null : m_sessions.get(key(in_handle.getSessionId()));
    }

    private Op op(TOperationHandle in_handle)
    {
        return null == in_handle ? null : m_ops.get(key(in_handle.getOperationId()));
    }

    private Op newOp(Session in_session, TOperationType in_type, boolean in_hasResultSet)
    {
        Op op = new Op(in_session, in_type, in_hasResultSet);
        m_ops.put(key(op.m_handle.getOperationId()), op);
        return op;
    }

    private static void pause(long in_ms)
    {
        try
        {
            Thread.sleep(in_ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq in_req)
    {
        pause(m_server.m_openSessionDelay);
        TOpenSessionResp resp = new TOpenSessionResp(ok(), in_req.getClient_protocol());
        if (StandInServer.Auth.OPEN_SESSION == m_server.m_auth
                && !m_server.checkPassword(in_req.getUsername(), in_req.getPassword()))
        {
            resp.setStatus(error(new SQLException("Invalid username or password", "28000")));
            return resp;
        }
        Session s = new Session();
        s.m_columnar = in_req.getClient_protocol().getValue()
                >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue();
        s.m_user = null != m_connUser.get() ? m_connUser.get() : in_req.getUsername();
        if (null != in_req.getConfiguration())
        {
            s.m_options.putAll(in_req.getConfiguration());
            s.m_doAs = in_req.getConfiguration().get("impala.doas.user");
        }
        m_sessions.put(key(s.m_handle.getSessionId()), s);
        m_opened.add(new String[] { s.m_user, s.m_doAs });
        resp.setSessionHandle(s.m_handle);
        return resp;
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq in_req)
    {
        Session s = m_sessions.remove(key(in_req.getSessionHandle().getSessionId()));
        m_ops.values().removeIf(op -> op.m_session == s && cancelled(op));
        return new TCloseSessionResp(ok());
    }

    /** Cancels the operation (if still running); always true. */
    private static boolean cancelled(Op in_op)
    {
        in_op.cancel();
        return true;
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq in_req)
    {
        TGetInfoType type = in_req.getInfoType();
        String value = TGetInfoType.CLI_DBMS_VER == type ? m_server.m_version
                : TGetInfoType.CLI_DBMS_NAME == type ? "Impala" : "";
        return new TGetInfoResp(ok(), TGetInfoValue.stringValue(value));
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq in_req)
    {
        Session s = session(in_req.getSessionHandle());
        if (null == s)
        {
            return new TExecuteStatementResp(error("Invalid session handle"));
        }
        pause(m_server.m_executeDelay);
        String sql = StandInSql.clean(in_req.getStatement());
        Op op = newOp(s, TOperationType.EXECUTE_STATEMENT, StandInSql.hasResultSet(sql));
        m_workers.execute(() -> work(op, sql));
        TExecuteStatementResp resp = new TExecuteStatementResp(ok());
        resp.setOperationHandle(op.m_handle);
        return resp;
    }

    private void work(Op in_op, String in_sql)
    {
        StandInResult result = null;
        SQLException error = null;
        s_current.set(in_op.m_session);
        try (Connection c = m_server.connect(in_op.m_session.m_db))
        {
            Statement st = c.createStatement();
            synchronized (in_op)
            {
                if (TOperationState.RUNNING_STATE != in_op.m_state)
                {
                    return;
                }
                in_op.m_stmt = st;
                in_op.m_worker = Thread.currentThread();
            }
            result = run(in_op.m_session, c, st, in_sql);
        }
        catch (SQLException e)
        {
            error = e;
        }
        catch (RuntimeException e)
        {
            error = new SQLException(e.toString(), "HY000", e);
        }
        finally
        {
            in_op.finish(result, error);
            Thread.interrupted();
            s_current.remove();
        }
    }

    /** Runs one statement: the Impala statements H2 lacks here, the rest rewritten on H2. */
    private StandInResult run(Session in_s, Connection in_c, Statement in_st, String in_sql) throws SQLException
    {
        Matcher m;
        if ((m = StandInSql.USE.matcher(in_sql)).matches())
        {
            in_s.m_db = database(in_c, StandInSql.names(m.group(1)).get(0));
            return null;
        }
        if ((m = StandInSql.SET_KV.matcher(in_sql)).matches())
        {
            in_s.m_options.put(m.group(1), m.group(2));
            return null;
        }
        if (StandInSql.SET_LIST.matcher(in_sql).matches())
        {
            StandInResult r = StandInResult.strings("option", "value", "level");
            // Lists only the options set in this session, all at level REGULAR, unlike Impala,
            // which lists every query option with its current value and its own level.
            in_s.m_options.forEach((k, v) -> r.add(k, v, "REGULAR"));
            return r;
        }
        if ((m = StandInSql.SHOW_DBS.matcher(in_sql)).matches())
        {
            return schemas(in_c, StandInSql.showPattern(m.group(1)), "name", "comment");
        }
        if ((m = StandInSql.SHOW_TABLES.matcher(in_sql)).matches())
        {
            String db = null == m.group(1) ? in_s.m_db : database(in_c, StandInSql.names(m.group(1)).get(0));
            Pattern like = StandInSql.showPattern(m.group(2));
            StandInResult r = StandInResult.strings("name");
            for (String[] row : rows(in_c, TABLES + " AND table_schema = ? ORDER BY 2", db))
            {
                if (like.matcher(row[1]).matches())
                {
                    r.add(row[1].toLowerCase(Locale.ROOT));
                }
            }
            return r;
        }
        if ((m = StandInSql.DESCRIBE.matcher(in_sql)).matches())
        {
            return describe(in_s, in_c, StandInSql.names(m.group(1)));
        }
        if ((m = StandInSql.EXPLAIN.matcher(in_sql)).matches())
        {
            return StandInResult.of(in_st.executeQuery("EXPLAIN " + StandInSql.rewrite(m.group(1))), m_sql)
                    .rename("Explain String");
        }
        if ((m = StandInSql.COMPUTE.matcher(in_sql)).matches())
        {
            int columns = describe(in_s, in_c, StandInSql.names(m.group(1))).m_rows.size();
            in_st.execute("ANALYZE TABLE " + m.group(1));
            // The summary always names one partition, where Impala counts the partitions it
            // updated.
            return StandInResult.strings("summary").add("Updated 1 partition(s) and " + columns + " column(s).");
        }
        if (StandInSql.NO_OP.matcher(in_sql).matches())
        {
            return null;
        }
        String sql = StandInSql.rewrite(StandInSql.DATABASE.matcher(in_sql).replaceFirst("$1 SCHEMA"));
        return in_st.execute(sql) ? StandInResult.of(in_st.getResultSet(), m_sql) : null;
    }

    private StandInResult describe(Session in_s, Connection in_c, List<String> in_name) throws SQLException
    {
        String db = 1 == in_name.size() ? in_s.m_db : database(in_c, in_name.get(0));
        String table = in_name.get(in_name.size() - 1);
        StandInResult r = StandInResult.strings("name", "type", "comment");
        for (String[] row : rows(in_c, COLUMNS + " AND c.table_schema = ? AND LOWER(c.table_name) = LOWER(?)"
                + " ORDER BY c.table_name, c.ordinal_position", db, table))
        {
            r.add(row[2].toLowerCase(Locale.ROOT), m_sql.impalaType(row[3], row[4], row[5], row[6], row[8]), row[7]);
        }
        if (r.m_rows.isEmpty())
        {
            throw new SQLException("AnalysisException: Could not resolve path: '" + db + "." + table + "'", "42S02");
        }
        return r;
    }

    /** The databases whose names match, with an empty second column. */
    private static StandInResult schemas(Connection in_c, Pattern in_like, String... in_names) throws SQLException
    {
        StandInResult r = StandInResult.strings(in_names);
        for (String[] row : rows(in_c, SCHEMATA))
        {
            if (in_like.matcher(row[0]).matches())
            {
                // The comment column is always empty here, where Impala's SHOW DATABASES gives
                // each database's comment.
                r.add(row[0], "");
            }
        }
        return r;
    }

    /** The H2 schema matching a database name case-insensitively. */
    private static String database(Connection in_c, String in_name) throws SQLException
    {
        for (String[] row : rows(in_c, SCHEMATA))
        {
            if (row[0].equalsIgnoreCase(in_name))
            {
                return row[0];
            }
        }
        throw new SQLException("AnalysisException: Database does not exist: " + in_name, "42000");
    }

    /** The rows of a catalog query, its values given as parameters. */
    private static List<String[]> rows(Connection in_c, String in_sql, String... in_params) throws SQLException
    {
        List<String[]> out = new ArrayList<>();
        try (PreparedStatement st = in_c.prepareStatement(in_sql))
        {
            for (int i = 0; i < in_params.length; i++)
            {
                st.setString(i + 1, in_params[i]);
            }
            ResultSet rs = st.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                String[] row = new String[n];
                for (int i = 0; i < n; i++)
                {
                    row[i] = rs.getString(i + 1);
                }
                out.add(row);
            }
        }
        return out;
    }

    /** A catalog call's work, run at once on the calling thread. */
    private interface Work
    {
        StandInResult run(Connection in_c) throws SQLException;
    }

    private TStatus catalog(TSessionHandle in_sessionHandle, TOperationType in_type, Work in_work,
            Consumer<TOperationHandle> out_handle)
    {
        Session s = session(in_sessionHandle);
        if (null == s)
        {
            return error("Invalid session handle");
        }
        Op op = newOp(s, in_type, true);
        try (Connection c = m_server.connect(s.m_db))
        {
            op.finish(in_work.run(c), null);
        }
        catch (SQLException e)
        {
            op.finish(null, e);
        }
        out_handle.accept(op.m_handle);
        return ok();
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq in_req)
    {
        TGetSchemasResp resp = new TGetSchemasResp();
        Pattern schema = StandInSql.jdbcPattern(in_req.getSchemaName());
        resp.setStatus(catalog(in_req.getSessionHandle(), TOperationType.GET_SCHEMAS,
                c -> schemas(c, schema, "TABLE_SCHEM", "TABLE_CATALOG"), resp::setOperationHandle));
        return resp;
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq in_req)
    {
        TGetTablesResp resp = new TGetTablesResp();
        Pattern schema = StandInSql.jdbcPattern(in_req.getSchemaName());
        Pattern table = StandInSql.jdbcPattern(in_req.getTableName());
        resp.setStatus(catalog(in_req.getSessionHandle(), TOperationType.GET_TABLES, c -> {
            StandInResult r = StandInResult.strings("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
            for (String[] row : rows(c, TABLES + " ORDER BY 1, 2"))
            {
                String type = "VIEW".equalsIgnoreCase(row[2]) ? "VIEW" : "TABLE";
                if (schema.matcher(row[0]).matches() && table.matcher(row[1]).matches())
                {
                    r.add("", row[0], row[1].toLowerCase(Locale.ROOT), type, row[3]);
                }
            }
            return r;
        }, resp::setOperationHandle));
        return resp;
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq in_req)
    {
        // Always fails here, unlike Impala, which returns the column metadata. GetTypeInfo,
        // GetCatalogs, GetTableTypes and GetFunctions below fail the same way, although Impala
        // answers them too.
        return new TGetColumnsResp(error("GetColumns is not supported"));
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq in_req)
    {
        Op op = op(in_req.getOperationHandle());
        if (null == op)
        {
            return new TGetOperationStatusResp(new TStatus(TStatusCode.INVALID_HANDLE_STATUS));
        }
        TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
        synchronized (op)
        {
            resp.setOperationState(op.m_state);
            if (null != op.m_error)
            {
                resp.setErrorMessage(op.m_error.getMessage());
                resp.setErrorCode(op.m_error.getErrorCode());
                resp.setSqlState(op.m_error.getSQLState());
            }
        }
        return resp;
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq in_req)
    {
        Op op = op(in_req.getOperationHandle());
        if (null != op)
        {
            op.cancel();
        }
        return new TCancelOperationResp(ok());
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq in_req)
    {
        Op op = m_ops.remove(key(in_req.getOperationHandle().getOperationId()));
        if (null != op)
        {
            op.cancel();
        }
        return new TCloseOperationResp(ok());
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq in_req) throws TException
    {
        Op op = op(in_req.getOperationHandle());
        TStatus failed = null == op ? error("Invalid operation handle") : await(op);
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(null == failed ? ok() : failed);
        if (null == failed)
        {
            resp.setSchema(null == op.m_result ? new TTableSchema(new ArrayList<>()) : op.m_result.schema());
        }
        return resp;
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq in_req) throws TException
    {
        Op op = op(in_req.getOperationHandle());
        TStatus failed = null == op ? error("Invalid operation handle") : await(op);
        TFetchResultsResp resp = new TFetchResultsResp(null == failed ? ok() : failed);
        if (null != failed)
        {
            return resp;
        }
        StandInResult r = null == op.m_result ? StandInResult.strings() : op.m_result;
        synchronized (op)
        {
            int n = (int) Math.max(0, Math.min(in_req.getMaxRows(), r.m_rows.size() - op.m_pos));
            resp.setResults(r.rowSet(op.m_pos, n, op.m_session.m_columnar));
            op.m_pos += n;
            resp.setHasMoreRows(op.m_pos < r.m_rows.size());
        }
        return resp;
    }

    private static TStatus await(Op in_op) throws TException
    {
        try
        {
            return in_op.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new TException(e);
        }
    }

    @Override
    public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq in_req)
    {
        return new TGetTypeInfoResp(error("GetTypeInfo is not supported"));
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq in_req)
    {
        return new TGetCatalogsResp(error("GetCatalogs is not supported"));
    }

    @Override
    public TGetTableTypesResp GetTableTypes(TGetTableTypesReq in_req)
    {
        return new TGetTableTypesResp(error("GetTableTypes is not supported"));
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq in_req)
    {
        return new TGetFunctionsResp(error("GetFunctions is not supported"));
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq in_req)
    {
        return new TGetDelegationTokenResp(error("Delegation tokens are not supported"));
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq in_req)
    {
        return new TCancelDelegationTokenResp(error("Delegation tokens are not supported"));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq in_req)
    {
        return new TRenewDelegationTokenResp(error("Delegation tokens are not supported"));
    }
}
