/*
 * Database error for a failed statement, using the CHAT_SQL_EXCEPTION code and recording the
 * statement's SQL text as the "sqlStatement" detail.
 */
package com.jalretia.newchat.exceptions;

import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.newchat.db.sql.SqlStatement;

public class ChatSqlException extends ChatDbException{
    public ChatSqlException(SqlStatement sqlStatement) {
        super(ErrorCode.CHAT_SQL_EXCEPTION);
        setDetail("sqlStatement", sqlStatement.sql());
    }

}
