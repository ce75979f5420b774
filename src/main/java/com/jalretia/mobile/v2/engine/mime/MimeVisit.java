/*
 * Callbacks for MimeVisitor: visitNode receives container parts and visit receives leaf parts,
 * each with its content type string and nesting depth.
 */
package com.jalretia.mobile.v2.engine.mime;

import javax.mail.Part;

public interface MimeVisit
{
    void visit(Part mimePart, String cts, int level);
    void visitNode(String cts, int level);
}
