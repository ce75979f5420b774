/*
 * Checked exception that adds nothing to Exception and is told apart by its type alone.
 */
package com.jalretia.lib;

public class ZxEmptyReportException extends Exception
{

}
