/*
 * Visitor base type fixed to BackupAccount entries.
 */
package com.jalretia.backup.v2;

public abstract class BackupAccountVisitor extends AbstractAsyncVisitor<BackupAccount>
{
}
