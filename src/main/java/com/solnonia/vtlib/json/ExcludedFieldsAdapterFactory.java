package com.solnonia.vtlib.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson Type adapter factory that allows to exclude fields from serialisation/deserialization logic.
 */
public abstract class ExcludedFieldsAdapterFactory<C> implements TypeAdapterFactory {

  private final List<String> excludedFields = new ArrayList<>();
  private final Class<C> type;

  public ExcludedFieldsAdapterFactory(Class<C> type) {
    this.type = type;
  }

  @Override
  public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    // Only the exact class C is handled, not its subclasses; returning null lets Gson try its
    // other factories for every other type.
    if (type.getRawType() == this.type) {
      return (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type);
    }
    return null;
  }

  private TypeAdapter<C> createAdapter(final Gson gson, TypeToken<C> type) {
    // Asking for the delegate past this factory yields the adapter Gson would otherwise use, so
    // the adapter built here never calls back into itself.
    final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
    final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

    return new TypeAdapter<C>() {
      @Override
      public void write(JsonWriter out, C value) throws IOException {
        if (value == null) {
          out.nullValue();
          return;
        }
        // Any value that does not serialize to a JSON object makes the object
        // access in restoreExcludedFields throw IllegalStateException.
        JsonElement tree = delegate.toJsonTree(value);
        Map<String, JsonElement> extraFields = getExtraFields(value, excludedFields);

        // Every excluded field is dropped from the output; only values that getExtraFields returns
        // are put back, so with the default empty map none of them appear.
        restoreExcludedFields(tree, extraFields);

        elementAdapter.write(out, tree);
      }

      @Override
      public C read(JsonReader in) throws IOException {
        JsonElement tree = elementAdapter.read(in);
        if (tree.isJsonNull()) {
          return null;
        }
        // Excluded fields are taken out before the delegate runs, so it never sees them; only
        // applyExtraFields receives them.
        Map<String, JsonElement> extraFields = removeExcludedFields(tree);
        C result = delegate.fromJsonTree(tree);

        return applyExtraFields(result, extraFields);
      }
    };
  }

  /**
   * The list is read on every read and write, so names added later apply to later calls; a
   * repeated name is simply handled twice.
   */
  protected final void excludeFields(String... names) {
    Collections.addAll(excludedFields, names);
  }

  private Map<String, JsonElement> removeExcludedFields(JsonElement element) {
    JsonObject jsonObject = element.getAsJsonObject();
    Map<String, JsonElement> extraFields = new HashMap<>();

    for (String field : excludedFields) {
      // An explicit JSON null comes back as JsonNull, not Java null, so it is kept; an absent
      // field never gets a map entry.
      if (jsonObject.get(field) != null) {
        extraFields.put(field, jsonObject.get(field));
      }

      jsonObject.remove(field);
    }

    return extraFields;
  }

  private void restoreExcludedFields(JsonElement element, Map<String, JsonElement> extraFields) {
    JsonObject jsonObject = element.getAsJsonObject();

    for (String field : excludedFields) {
      jsonObject.remove(field);

      JsonElement value = extraFields.get(field);

      if (value != null) {
        jsonObject.add(field, value);
      }
    }
  }

  /**
   * Allows subclasses to extract values from the parent object that was serialized.
   * @param original The original object that is being serialized.
   * @param excludedFields List of fields that are being excluded.
   * @return An empty map by default, it will be used to obtain extra values from the original
   * object.
   */
  @SuppressWarnings("UnusedParameters")
  protected Map<String, JsonElement> getExtraFields(C original, List<String> excludedFields) {
    return Collections.emptyMap();
  }

  /**
   * Allows subclasses to enrich an object that was deserialized.
   * @param result The object that was deserialized.
   * @param extraFields The extra values that are to be applied to the object.
   * @return The object param by default.
   */
  protected C applyExtraFields(C result, Map<String, JsonElement> extraFields) {
    return result;
  }
}
