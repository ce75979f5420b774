/*
 * Walks a MimeMessage depth first from level 0, passing multipart containers and embedded
 * message/rfc822 parts to visitNode and every other part to visit. Each container's children are
 * reported one level deeper. For example, multipart/mixed holding text and an image gives
 * visitNode(mixed,0), then visit(text,1) and visit(image,1). At message and Part level, a part
 * with no content type is skipped silently.
 */
package com.jalretia.mobile.v2.engine.mime;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.openzal.zal.Mime;

public class MimeVisitor
{
	private MimeVisit mVisitor;
	public  MimeVisitor(MimeVisit visitor) { mVisitor = visitor; }
	public  void         visit  (MimeMessage   mm) throws MessagingException,IOException { visit(mm,0); }

	private void         visit  (MimeMessage   mm,int level) throws MessagingException,IOException
	{
		String cts = mm.getContentType();
		if (cts!=null && cts.toLowerCase().startsWith("multipart/")) {
			mVisitor.visitNode(cts,level);
			visit (Mime.getMultipartContent(mm, cts),++level);
			level--;
		}
		else if (cts!=null)
			mVisitor.visit(mm,cts,level);
	}

	private void visit(Part mm,int level) throws MessagingException,IOException
	{
		String cts = mm.getContentType();
		if (cts!=null&&cts.toLowerCase().startsWith("multipart/"))
		{
			mVisitor.visitNode(cts,level);
			visit ((Multipart) mm.getContent(),++level);
			level--;
		}
		else if (cts!=null)
			mVisitor.visit(mm,cts,level);
	}

	/**
	 * Children are treated as containers when getContent returns a Multipart, not because of their
	 * type string. A message/rfc822 child's content is walked as a Part.
	 */
	private void visit(Multipart  mm,int level) throws MessagingException,IOException
	{
		for (int i = 0; i < mm.getCount(); i++) {
			BodyPart bp  = mm.getBodyPart(i);
			String   cts = bp.getContentType();
			// Content is loaded for every body part, leaves included, before the part is
			// classified.
			Object   o   = bp.getContent();
			if (o instanceof Multipart) {
				mVisitor.visitNode(cts,level);
				visit((MimeMultipart) o,++level);
				level--;
			}
			else if (cts!=null && cts.toLowerCase().startsWith("message/rfc822")) {
				mVisitor.visitNode(cts,level);
				visit((Part) o,++level);
				level--;
			} else
				mVisitor.visit(bp,cts,level);
		}
	}
}
