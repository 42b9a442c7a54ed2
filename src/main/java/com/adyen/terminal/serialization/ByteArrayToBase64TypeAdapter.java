/*
 * Lets Gson write byte arrays as Base64 text and read that text back. serialize encodes the bytes
 * with Commons Codec and wraps the result in a JSON string primitive, and deserialize decodes the
 * element's string form.
 */
package com.adyen.terminal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.apache.commons.codec.binary.Base64;

public class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
  public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    return Base64.decodeBase64(json.getAsString().getBytes());
  }

  public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
    // The encoding is unchunked, so it holds no line breaks; for example, bytes {1, 2, 3} become
    // "AQID".
    return new JsonPrimitive(new String(Base64.encodeBase64(src)));
  }
}
