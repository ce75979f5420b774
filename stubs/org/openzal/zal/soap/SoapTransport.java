// Stand-in for the host mail server's API (org.openzal.zal): sends a SOAP request (in the stand-in's JSON form) to a server.
package org.openzal.zal.soap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jetbrains.annotations.NotNull;
import org.openzal.zal.XMLElement;
import org.openzal.zal.ZAuthToken;
import org.openzal.zal.exceptions.ZimbraException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class SoapTransport
{
  private final String mUrl;
  private ZAuthToken   mAuthToken;

  public SoapTransport(@NotNull String url)
  {
    mUrl = url;
    mAuthToken = null;
  }

  public void setAuthToken(ZAuthToken authToken)
  {
    mAuthToken = authToken;
  }

  /**
   * Posts the request (namespace urn:zimbraAdmin on an admin URL, else urn:zimbraAccount) and returns
   * the answer element; a fault comes back as a ZimbraException.
   */
  @NotNull
  public SoapElement invoke(@NotNull XMLElement request) throws IOException
  {
    String namespace = mUrl.contains("/service/admin/") ? "urn:zimbraAdmin" : "urn:zimbraAccount";
    ObjectNode body = JsonNodeFactory.instance.objectNode();
    body.set(request.getName(), SoapJson.toJson(request.toSoapNode(), namespace));
    byte[] payload = SoapJson.mapper().writeValueAsBytes(body);

    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
    try
    {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      if (mAuthToken != null) {
        connection.setRequestProperty("Authorization", "Bearer " + mAuthToken.getValue());
      }
      OutputStream out = connection.getOutputStream();
      try
      {
        out.write(payload);
      }
      finally
      {
        out.close();
      }
      int status = connection.getResponseCode();
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String text = in == null ? "" : readAll(in);
      JsonNode answer = text.isEmpty() ? JsonNodeFactory.instance.objectNode() : SoapJson.parse(text);
      Iterator<Map.Entry<String, JsonNode>> fields = answer.fields();
      if (!fields.hasNext()) {
        throw new ZimbraException("Empty SOAP answer (HTTP " + status + ") from " + mUrl);
      }
      Map.Entry<String, JsonNode> element = fields.next();
      if (element.getKey().equals("Fault")) {
        throw new ZimbraException(element.getValue().path("reason").asText("SOAP fault from " + mUrl));
      }
      return new SoapElement(SoapJson.toNode(element.getKey(), element.getValue()));
    }
    finally
    {
      connection.disconnect();
    }
  }

  private static String readAll(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    finally
    {
      in.close();
    }
  }
}
