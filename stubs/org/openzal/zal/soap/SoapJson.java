// Stand-in for the host mail server's API (org.openzal.zal): the JSON form of SOAP elements the stand-in host speaks.
package org.openzal.zal.soap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A request or answer is one JSON object with one member named by the element:
 * {"AuthRequest": {"_jsns": "urn:zimbraAccount", "account": "user@example.com", "password": "password"}}.
 * Inside an element: "_jsns" is the namespace, "_content" the text, a string/number/boolean member
 * an attribute, an object member a child element, an array member several child elements of that name.
 */
public class SoapJson
{
  public static final String sNamespace = "_jsns";
  public static final String sContent   = "_content";

  private static final ObjectMapper sMapper = new ObjectMapper();

  @NotNull
  public static ObjectMapper mapper()
  {
    return sMapper;
  }

  @NotNull
  public static JsonNode parse(@NotNull String json) throws IOException
  {
    return sMapper.readTree(json);
  }

  @NotNull
  public static SoapNode toNode(@NotNull String name, @NotNull JsonNode element)
  {
    SoapNode node = new SoapNode(name);
    if (!element.isObject())
    {
      node.setText(element.isNull() ? "" : element.asText());
      return node;
    }
    Iterator<Map.Entry<String, JsonNode>> fields = element.fields();
    while (fields.hasNext())
    {
      Map.Entry<String, JsonNode> field = fields.next();
      String key = field.getKey();
      JsonNode value = field.getValue();
      if (key.equals(sNamespace)) {
        continue;
      }
      if (key.equals(sContent)) {
        node.setText(value.asText());
      } else if (value.isObject()) {
        node.addChild(toNode(key, value));
      } else if (value.isArray()) {
        for (JsonNode item : value) {
          node.addChild(toNode(key, item));
        }
      } else if (!value.isNull()) {
        node.getParameterMap().put(key, value.asText());
      }
    }
    return node;
  }

  @NotNull
  public static ObjectNode toJson(@NotNull SoapNode node, String namespace)
  {
    ObjectNode element = JsonNodeFactory.instance.objectNode();
    if (namespace != null) {
      element.put(sNamespace, namespace);
    }
    for (Map.Entry<String, String> parameter : node.getParameterMap().entrySet()) {
      element.put(parameter.getKey(), parameter.getValue());
    }
    if (!node.getText().isEmpty()) {
      element.put(sContent, node.getText());
    }
    for (SoapNode child : node.getChildren())
    {
      JsonNode existing = element.get(child.getName());
      ObjectNode childJson = toJson(child, null);
      if (existing == null) {
        element.set(child.getName(), childJson);
      } else if (existing.isArray()) {
        ((ArrayNode) existing).add(childJson);
      } else {
        ArrayNode array = element.arrayNode();
        array.add(existing);
        array.add(childJson);
        element.set(child.getName(), array);
      }
    }
    return element;
  }

  /**
   * A handler's answer: its values as members (booleans and numbers kept), its nodes as child elements.
   */
  @NotNull
  public static ObjectNode toJson(@NotNull SoapResponse response, @NotNull String namespace)
  {
    ObjectNode element = JsonNodeFactory.instance.objectNode();
    element.put(sNamespace, namespace);
    for (Map.Entry<String, Object> value : response.getValues().entrySet())
    {
      Object v = value.getValue();
      if (v instanceof Boolean) {
        element.put(value.getKey(), (Boolean) v);
      } else if (v instanceof Long) {
        element.put(value.getKey(), (Long) v);
      } else {
        element.put(value.getKey(), String.valueOf(v));
      }
    }
    List<SoapNode> nodes = response.getNodes();
    SoapNode holder = new SoapNode("holder");
    for (SoapNode node : nodes) {
      holder.addChild(node);
    }
    ObjectNode children = toJson(holder, null);
    Iterator<Map.Entry<String, JsonNode>> fields = children.fields();
    while (fields.hasNext())
    {
      Map.Entry<String, JsonNode> field = fields.next();
      element.set(field.getKey(), field.getValue());
    }
    return element;
  }
}
