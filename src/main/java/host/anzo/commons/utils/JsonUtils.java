/*
 * Converts between JSON and Java objects for Spark handlers through one static ObjectMapper,
 * configured in the static initializer before any method can use it. Serialization pretty-prints,
 * writes enums as their ordinal index and, because only fields are visible, mirrors an object's
 * fields of any access level while ignoring getters, setters and creators. Reading passes
 * JsonProcessingException to the caller, whereas writing logs failures and returns an empty
 * string. A nested deserializer accepts several string spellings of a boolean.
 */
package host.anzo.commons.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

import spark.Request;
import spark.Response;

@Slf4j
public class JsonUtils {

    /**
     * ObjectMapper is thread-safe once configured, so all callers share it; changing its
     * configuration later would affect every caller.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    static {
        // Enums are written as ordinal numbers, so reordering enum constants changes the output
        // for the same data.
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT, SerializationFeature.WRITE_ENUMS_USING_INDEX);
        // Enum names and some textual values are matched regardless of case on reading.
        jsonMapper.enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES, MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);
        jsonMapper.setVisibility(jsonMapper.getSerializationConfig().getDefaultVisibilityChecker()
              .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
              .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
              .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
              .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    public static <T> T jsonToObject(@NotNull Request request, Class<T> clazz) throws JsonProcessingException {
        // Reads the whole request body; malformed JSON or a type mismatch throws
        // JsonProcessingException.
        return jsonMapper.readValue(request.body(), clazz);
    }

    public static <T> T jsonToObject(String body, Class<T> clazz) throws JsonProcessingException {
        return jsonMapper.readValue(body, clazz);
    }

    public static String dataToJson(@NotNull Response response, Object data) {
        // The content type is set before serializing, so even a failed mapping sends an empty body
        // labelled as JSON.
        response.type("application/json");
        try {
            return jsonMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            log.error("Error while mapping object to JSON", e);
        }
        return "";
    }

    public static String dataToJson(Object data) {
        try {
            return jsonMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            log.error("Error while mapping object to JSON", e);
        }
        return "";
    }

    public static class CustomBooleanDeserializer extends JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(@NotNull JsonParser jp, DeserializationContext ctxt) throws IOException {
            // String tokens are lowercased, then "true", "y", "yes" and "1" give TRUE and any
            // other text, including "" and "no", gives FALSE; a JSON null token also gives FALSE.
            JsonToken currentToken = jp.getCurrentToken();
            if (currentToken.equals(JsonToken.VALUE_STRING)) {
                String text = jp.getText().toLowerCase();
                if (text.equals("true") || text.equals("y") || text.equals("yes") || text.equals("1")) return Boolean.TRUE;
                else return Boolean.FALSE;
            } else if (currentToken.equals(JsonToken.VALUE_NULL)) {
                return Boolean.FALSE;
            }
            // reportInputMismatch throws MismatchedInputException, so unquoted true, false or
            // numbers are rejected rather than converted.
            ctxt.reportInputMismatch(this, "Can't parse boolean value: " + jp.getText());
            return false;
        }
    }

}
