package com.solnonia.hvat.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GenericArrayAdapter<T> extends BaseAdapter implements Filterable {

  /**
   * Lock used to modify the content of {@link #objects}. Any write operation
   * performed on the list should be synchronized on this lock. This lock is also
   * used by the filter (see {@link #getFilter()} to make a synchronized copy of
   * the original list of data.
   */
  protected final Object lock = new Object();
  /**
   * The resource indicating what views to inflate to display the content of this
   * array adapter.
   */
  private int resourceId;
  /**
   * The resource indicating what views to inflate to display the content of this
   * array adapter in a drop down widget.
   */
  private int dropDownResourceId;
  /**
   * If the inflated resource is not a TextView, {@link #fieldId} is used to find
   * a TextView inside the inflated views hierarchy. This field must contain the
   * identifier that matches the one defined in the resource file.
   */
  private int fieldId = 0;
  /**
   * Indicates whether or not {@link #notifyDataSetChanged()} must be called
   * whenever {@link #objects} is modified.
   */
  private boolean notifyOnChange = true;
  private Context context;
  protected ArrayList<T> originalValues;
  private LayoutInflater inflater;

  protected List<T> objects;
  protected Filter filter;

  public GenericArrayAdapter(Context context, int resource, List<T> objects) {
    init(context, resource, 0, objects);
  }

  public GenericArrayAdapter(Context context, int resource, T[] objects) {
    init(context, resource, 0, Arrays.asList(objects));
  }

  /**
   * Adds the specified collection at the end of the array.
   *
   * @param collection The collection to add at the end of the array.
   */
  public void addAll(Collection<? extends T> collection) {
    // Writes are made under lock, the same lock the filter holds while copying originalValues.
    synchronized (lock) {
      if (originalValues != null) {
        originalValues.addAll(collection);
      } else {
        objects.addAll(collection);
      }
    }
    if (notifyOnChange) {
      notifyDataSetChanged();
    }
  }

  /**
   * Removes all elements from the list.
   */
  public void clear() {
    synchronized (lock) {
      if (originalValues != null) {
        originalValues.clear();
      } else {
        objects.clear();
      }
    }
    if (notifyOnChange) {
      notifyDataSetChanged();
    }
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
    // Any call turns automatic notification after list changes back on.
    notifyOnChange = true;
  }


  private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.dropDownResourceId = this.resourceId = resource;
    this.objects = objects;
    fieldId = textViewResourceId;
  }

  public Context getContext() {
    return context;
  }

  @Override
  public int getCount() {
    // Counts and positions refer to objects, which after filtering holds only the matching items.
    return objects.size();
  }

  @Override
  public T getItem(int position) {
    return objects.get(position);
  }

  public int getPosition(T item) {
    return objects.indexOf(item);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they shift whenever the list is filtered or changed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, resourceId);
  }

  private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                      int resource) {
    View view;
    TextView text;

    // A recycled row is reused when the list offers one; a new row is inflated only when none is
    // given.
    if (convertView == null) {
      view = inflater.inflate(resource, parent, false);
    } else {
      view = convertView;
    }

    // Both constructors pass 0 for fieldId, so the inflated row itself must be a TextView. A
    // layout of any other kind fails here with IllegalStateException.
    try {
      if (fieldId == 0) {
        //  If no custom field is assigned, assume the whole resource is a TextView
        text = (TextView) view;
      } else {
        //  Otherwise, find the TextView field within the layout
        text = (TextView) view.findViewById(fieldId);
      }
    } catch (ClassCastException e) {
      Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
      throw new IllegalStateException(
              "ArrayAdapter requires the resource ID to be a TextView", e);
    }

    // CharSequence items keep their spans; any other item shows its toString().
    T item = getItem(position);
    if (item instanceof CharSequence) {
      text.setText((CharSequence) item);
    } else {
      text.setText(item.toString());
    }

    return view;
  }

  public void setDropDownViewResource(int resource) {
    this.dropDownResourceId = resource;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, dropDownResourceId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Filter getFilter() {
    if (filter == null) {
      filter = new ArrayFilter();
    }
    return filter;
  }

  private class ArrayFilter extends Filter {
    /**
     * {@inheritDoc}
     */
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      FilterResults results = new FilterResults();

      // Runs on the filter's worker thread. The first filter pass copies the current list into
      // originalValues; from then on addAll and clear write to that copy, and the displayed list
      // changes only when the filter runs again.
      if (originalValues == null) {
        synchronized (lock) {
          originalValues = new ArrayList<>(objects);
        }
      }

      // A null or empty prefix returns a copy of every unfiltered item.
      if (prefix == null || prefix.length() == 0) {
        ArrayList<T> list;
        synchronized (lock) {
          list = new ArrayList<>(originalValues);
        }
        results.values = list;
        results.count = list.size();
      } else {
        String prefixString = prefix.toString().toLowerCase(Locale.US);

        ArrayList<T> values;
        synchronized (lock) {
          values = new ArrayList<>(originalValues);
        }

        final int count = values.size();
        final ArrayList<T> newValues = new ArrayList<>();

        // Matching ignores case and checks the whole text or any space-separated word. For
        // example, "Red Truck 9" is kept for "tr" because of the word "truck", but not for "uck".
        for (int i = 0; i < count; i++) {
          final T value = values.get(i);
          final String valueText = value.toString().toLowerCase(Locale.US);

          // First match against the whole, non-splitted value
          if (valueText.startsWith(prefixString)) {
            newValues.add(value);
          } else {
            final String[] words = valueText.split(" ");
            // Match against each word
            for (String word : words) {
              if (word.startsWith(prefixString)) {
                newValues.add(value);
                break;
              }
            }
          }
        }

        results.values = newValues;
        results.count = newValues.size();
      }

      return results;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Runs on the UI thread. objects becomes the filtered list, and an empty result invalidates
      // the data set instead of reporting a change.
      objects = (List<T>) results.values;
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }

}
