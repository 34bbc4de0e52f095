/*
 * Holds one result-set column's metadata and converts it to JSON or protobuf.
 * makeJDBCMetadataRecords reads a ResultSetMetaData into one record per column, in column order.
 * Each record serializes itself through toJson or toProtobuf, and the static toString and
 * toProtobuf wrap a whole list. serializeMetadataByteBuffer then encodes a built MetadataMessage
 * into a buffer. Every attribute is a boxed field where null means unknown, and both serializers
 * leave unknown attributes out.
 */
package com.elverel.jdbc;

import com.google.protobuf.CodedOutputStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class JDBCMetadataRecord {
    /**
     * JSON keys used by toJson and toString; the alias is written under tagLabel, not
     * tagRemoteAlias.
     */
    public static final String tagType = "class";
    public static final String tagRemoteName = "remote-name";
    public static final String tagRemoteAlias = "remote-alias";
    public static final String tagRemoteType = "remote-type";
    public static final String tagLocalType = "local-type";
    public static final String tagOrdinal = "ordinal";
    public static final String tagCollation = "collation";
    public static final String tagPrecision = "precision";
    public static final String tagScale = "scale";
    public static final String tagParentName = "parent-name";
    public static final String tagNullable = "contains-null";
    public static final String tagLabel = "label";
    public static final String tagWireType = "wire-type";
    public static final String tagMetadata = "metadata";
    public static final String tagCharacterLength = "characterLength";
    public static final String tagDisplayCharacterLength = "displayCharacterLength";
    public static final String tagOctetLength = "octetLength";
    public static final String tagNumPrecRadix = "num-prec-radix";
    
    /**
     * One builder factory shared by all instances, created with no configuration.
     */
    private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

    private String remoteName;
    private String remoteAlias;
    private String collation;
    /**
     * Holds a java.sql.Types code, which both serializers translate: toJson via JsonValueType and
     * toProtobuf via getEquivalentRemoteDataType.
     */
    private Integer remoteType;
    private Integer precision;
    private Integer scale;
    private Integer ordinal;
    private Integer characterLength;
    private Integer displayCharacterLength;
    private Boolean nullable;
    /**
     * makeJDBCMetadataRecord never sets this field, so records built from ResultSetMetaData leave
     * it null unless a caller uses the setter.
     */
    private Integer numPrecRadix;
    
    public Integer getNumPrecRadix() {
		return numPrecRadix;
	}


	public void setNumPrecRadix(Integer numprecradix) {
		this.numPrecRadix = numprecradix;
	}


	public Integer getDisplayCharacterLength() {
		return displayCharacterLength;
	}


	public void setDisplayCharacterLength(Integer displayCharacterLength) {
		this.displayCharacterLength = displayCharacterLength;
	}


	public Integer getCharacterLength() {
		return characterLength;
	}


	public void setCharacterLength(Integer characterLength) {
		this.characterLength = characterLength;
	}
    
    /**
     * The mapping from the java.sql.Types code lives in JsonValueType; toJson emits the ordinal of
     * the result.
     */
    public JsonValueType getJsonWireType()
    {
        return JsonValueType.getWireType(remoteType);
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getRemoteAlias() {
        return remoteAlias;
    }

    public void setRemoteAlias(String remoteAlias) {
        this.remoteAlias = remoteAlias;
    }

    public String getCollation() {
        return collation;
    }

    public void setCollation(String collation) {
        this.collation = collation;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public Integer getRemoteType() {
        return remoteType;
    }

    public void setRemoteType(Integer remoteType) {
        this.remoteType = remoteType;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;

    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * Scale and precision are skipped when zero as well as null. For example, an INTEGER column
     * with scale 0 has no "scale" key, so readers must treat a missing key as zero.
     */
    public JsonObject toJson() throws Exception {
        JsonObjectBuilder builder =  factory.createObjectBuilder();		
		if (remoteName != null) { builder.add(tagRemoteName, remoteName); }
		if (remoteType != null) { builder.add(tagRemoteType, remoteType); }
		if (remoteAlias != null) { builder.add(tagLabel, remoteAlias); } 	
		if (scale != null && scale != 0) { builder.add(tagScale, scale); }
		if (precision != null && precision != 0) { builder.add(tagPrecision, precision); }
		if (nullable != null) { builder.add(tagNullable, nullable); }
        if(ordinal != null) { builder.add(tagOrdinal, ordinal); }
        JsonValueType jsonWireType = getJsonWireType();
        // The ordinal position of the enum constant is written, so reordering the JsonValueType
        // constants changes the numbers emitted.
        if(jsonWireType != null) { builder.add(tagWireType, jsonWireType.ordinal()); }
        
        if(characterLength != null) { builder.add(tagCharacterLength, characterLength); }
        if(displayCharacterLength != null) { builder.add(tagDisplayCharacterLength, displayCharacterLength); }
        if(numPrecRadix != null) { builder.add(tagNumPrecRadix, numPrecRadix); }
        return builder.build();
    }
    
    

	/**
	 * Translates a java.sql.Types code into the protobuf type enum. The unsupported codes listed
	 * at the bottom fall through to default, so they and any unknown code map to RDT_NULL.
	 */
	private RemoteDataType getEquivalentRemoteDataType(int jdbcDataType) {
		switch (jdbcDataType) {
			case java.sql.Types.TINYINT:
				return RemoteDataType.RDT_I1;
			case java.sql.Types.SMALLINT:
				return RemoteDataType.RDT_I2;
			case java.sql.Types.INTEGER:
				return RemoteDataType.RDT_I4;
			case java.sql.Types.BIGINT:
				return RemoteDataType.RDT_I8;
			// REAL is the 4-byte real; FLOAT is double precision, the 8-byte one alongside DOUBLE.
			case java.sql.Types.REAL:
				return RemoteDataType.RDT_R4;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				return RemoteDataType.RDT_R8;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return RemoteDataType.RDT_NUMERIC;
			case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
			// Binary types share RDT_STR with the single-byte character types; only the N-prefixed
			// types map to RDT_WSTR.
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
                return RemoteDataType.RDT_STR;
			case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
                return RemoteDataType.RDT_WSTR;
            case java.sql.Types.DATE:
				return RemoteDataType.RDT_DATE;
			case java.sql.Types.TIME:
				return RemoteDataType.RDT_DBTIME;
			case java.sql.Types.TIMESTAMP:
				return RemoteDataType.RDT_DBTIMESTAMP;
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN:
				return RemoteDataType.RDT_BOOL;
			case java.sql.Types.ROWID:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.DATALINK:
			case java.sql.Types.REF:
			case java.sql.Types.BLOB:
			case java.sql.Types.CLOB:
			case java.sql.Types.ARRAY:
			case java.sql.Types.STRUCT:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.NCLOB:
			case java.sql.Types.SQLXML:
			case java.sql.Types.REF_CURSOR:
			case java.sql.Types.TIME_WITH_TIMEZONE:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			default:
				return RemoteDataType.RDT_NULL;
		}
	}
    
    /**
     * Unlike toJson, this form omits the ordinal, the display length and the wire type, and it
     * stores the alias in its own remoteAlias field. For example, NVARCHAR becomes RDT_WSTR with
     * varChar set, while CHAR becomes RDT_STR without the flag.
     */
    public ColumnMetadata toProtobuf() {
    	ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();
		if (remoteName != null) { builder.setRemoteName(remoteName); }
		if (remoteType != null) { 
			// The type comparisons below unbox remoteType, which is safe only because this block
			// runs after the null check.
			builder.setRemoteType(getEquivalentRemoteDataType(remoteType)); 
			//special cases
	    	if(remoteType == java.sql.Types.VARCHAR || remoteType == java.sql.Types.LONGVARCHAR ||
	  			 	remoteType == java.sql.Types.NVARCHAR ||remoteType == java.sql.Types.LONGNVARCHAR)
	  	    	{
	  	       	 // Only the variable-length character types set this flag; VARBINARY maps to
	  	       	 // RDT_STR but is not flagged.
	  	       	 builder.setVarChar(true);
	  	    	}
		}
        
		if (remoteAlias != null) {builder.setRemoteAlias(remoteAlias); }	
		// Zero scale or precision is left unset, as in toJson, so the reader sees the protobuf
		// default.
		if (scale != null && scale != 0) { builder.setScale(scale); }
		if (precision != null && precision != 0) { builder.setPrecision(precision); }
		if (nullable != null) { builder.setNullable(nullable); }	
		if(characterLength != null) {builder.setCharacterLength(characterLength);}
		if(numPrecRadix != null) {builder.setNumPrecisionRadix(numPrecRadix);}
		return builder.build();
    }

    /**
     * Columns are added in list order, which matches column order for lists from
     * makeJDBCMetadataRecords.
     */
    public static MetadataMessage toProtobuf(List<JDBCMetadataRecord> metadata) {
        MetadataMessage.Builder builder = MetadataMessage.newBuilder();
        metadata.stream().forEach(mr -> {
            builder.addColumnMetadata(mr.toProtobuf());
        });
        return builder.build();
    }

    /**
     * Produces an object of the form {"metadata":[...]} with one entry per record; an empty list
     * gives {"metadata":[]}.
     */
    public static String toString(List<JDBCMetadataRecord> metadata) throws Exception
    {
    	JsonArrayBuilder  arrayBuilder = factory.createArrayBuilder();
        for(JDBCMetadataRecord m: metadata)
            arrayBuilder.add(m.toJson());       
    
        JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
        objectBuilder.add(tagMetadata, arrayBuilder.build());
        return objectBuilder.build().toString();
    }

    /**
     * A null metadata yields an empty list. JDBC column indexes are 1-based, so three columns give
     * records with ordinals 1, 2 and 3.
     */
    public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata) throws SQLException
    {
    	ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<JDBCMetadataRecord>(); 
    	if(metadata != null) {
	        for (int i = 1; i <= metadata.getColumnCount(); i++){
	            jdbcMetadata.add(makeJDBCMetadataRecord(metadata, i));
	        }
    	}
        return jdbcMetadata;
    }

    private static JDBCMetadataRecord makeJDBCMetadataRecord(ResultSetMetaData metadata, int columnIndex) throws SQLException
    {
        JDBCMetadataRecord m = new JDBCMetadataRecord();
        m.setOrdinal(columnIndex);
        m.setRemoteName(metadata.getColumnName(columnIndex));
        m.setRemoteAlias(metadata.getColumnLabel(columnIndex));
        m.setRemoteType(metadata.getColumnType(columnIndex));
        m.setScale(metadata.getScale(columnIndex));
        m.setPrecision(metadata.getPrecision(columnIndex));
        // Only columnNoNulls counts as non-nullable; columnNullableUnknown is recorded as
        // nullable.
        m.setNullable(metadata.isNullable(columnIndex) != ResultSetMetaData.columnNoNulls);
        m.setDisplayCharacterLength(metadata.getColumnDisplaySize(columnIndex));
        // characterLength is taken from getPrecision, the same value already stored as precision.
        m.setCharacterLength(metadata.getPrecision(columnIndex));
        return m;
    }

	public static ByteBuffer serializeMetadataByteBuffer(MetadataMessage metadata) throws IOException
	{
		// The buffer is sized exactly to the message's serialized size, so the encoding fills it
		// with no spare capacity.
		ByteBuffer buffer = ByteBuffer.allocateDirect(metadata.getSerializedSize());
		CodedOutputStream output = CodedOutputStream.newInstance(buffer);
		metadata.writeTo(output);  // Serialize metadata to buffer.
		return buffer;
	}
}
