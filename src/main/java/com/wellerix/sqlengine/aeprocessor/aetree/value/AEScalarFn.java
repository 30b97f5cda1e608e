package com.wellerix.sqlengine.aeprocessor.aetree.value;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.TypeMetadata;
import com.wellerix.sqlengine.aeprocessor.aetree.IAENodeVisitor;
import com.wellerix.sqlengine.aeprocessor.aetree.ScalarFunctionID;
import com.wellerix.sqlengine.aeprocessor.metadatautil.MetadataUtilities;
import com.wellerix.sqlengine.dsiext.dataengine.IColumnInfo;
import com.wellerix.sqlengine.dsiext.dataengine.IScalarFnMetadataHandler;
import com.wellerix.sqlengine.dsiext.dataengine.SqlDataEngineContext;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A scalar function call; children [arguments]. CAST and CONVERT take the target type as a
 * DATATYPE literal second argument.
 */
public class AEScalarFn extends AEValueExpr
{
    private final ScalarFunctionID m_scalarFnID;

    private final String m_scalarFnName;

    /**
     * @param in_scalarFnID The function, CUSTOM if not built in.
     * @param in_scalarFnName The name as written.
     * @param in_arguments The arguments.
     */
    public AEScalarFn(ScalarFunctionID in_scalarFnID, String in_scalarFnName, AEValueExprList in_arguments)
    {
        super(in_arguments);
        m_scalarFnID = in_scalarFnID;
        m_scalarFnName = in_scalarFnName;
    }

    /**
     * @return The function.
     */
    public ScalarFunctionID getScalarFnID()
    {
        return m_scalarFnID;
    }

    /**
     * @return The name as written.
     */
    public String getScalarFnName()
    {
        return m_scalarFnName;
    }

    /**
     * @return The arguments.
     */
    public AEValueExprList getArguments()
    {
        return (AEValueExprList) getChild(0);
    }

    @Override
    public <T> T acceptVisitor(IAENodeVisitor<T> in_visitor) throws ErrorException
    {
        return in_visitor.visit(this);
    }

    /**
     * Validates the arguments and takes the result type from the context's scalar function
     * metadata handler; unset parameter arguments get the handler's parameter types.
     */
    @Override
    public void updateMetadata(SqlDataEngineContext in_context) throws ErrorException
    {
        AEValueExprList args = getArguments();
        List<IColumnInfo> infos = new ArrayList<IColumnInfo>();
        // Infos are collected in argument order, so index i matches the handler's parameter type
        // i.
        for (int i = 0; i < args.getNumChildren(); i++)
        {
            infos.add(args.getChild(i).getColumnInfo());
        }
        IScalarFnMetadataHandler handler = in_context.getScalarFnMetadataHandler();
        // The handler can reject the argument list here, before any metadata is created.
        handler.validateMetadata(in_context, m_scalarFnID, m_scalarFnName, infos);
        IScalarFnMetadataHandler.ScalarFnMetadata metadata =
            handler.createMetadata(in_context, m_scalarFnID, m_scalarFnName, infos);
        List<TypeMetadata> paramTypes = metadata.getParameterTypes();
        // The loop is bounded by both sizes, so extra arguments or extra parameter types are
        // ignored. A type-0 entry infers nothing.
        for (int i = 0; i < args.getNumChildren() && i < paramTypes.size(); i++)
        {
            // Inference happens after the infos were read, so the handler saw these arguments with
            // their earlier type.
            AEParameter.infer(args.getChild(i), new ColumnMetadata(paramTypes.get(i)));
        }
        setResultColumn(MetadataUtilities.copyColumn(metadata.getResultColumn(), ""));
    }
}
