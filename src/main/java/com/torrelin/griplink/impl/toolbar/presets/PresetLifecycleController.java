package com.torrelin.griplink.impl.toolbar.presets;

import com.torrelin.griplink.impl.toolbar.model.PresetValuesV2;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableModel;

/** Centralized lifecycle controller for preset UI state transitions. Handles loading states,
 * device selection, and cleanup with standardized patterns. */
public class PresetLifecycleController {
  private final JComboBox presetCombo;
  private final DefaultListModel presetListModel;
  private final DefaultTableModel presetTableModel;
  private final Suppressor suppressor;
  private final PresetValuesRenderer renderer;

  /** ComboBox item that displays preset index and tag */
  public static class ComboItem {
    public final int index;
    /**
     * index is fixed at construction; tag is changed in place when preset values arrive.
     */
    public String tag; // e.g., optional tag

    public ComboItem(int i) {
      this.index = i;
    }

    @Override
    public String toString() {
      // A null or blank tag falls back to "Preset n", so index 3 with tag "  " shows "Preset 3".
      if (tag != null && tag.trim().length() > 0) {
        return index + " : " + tag;
      }
      return "Preset " + index;
    }
  }

  /** Functional interface to suppress combo box events */
  public interface Suppressor {
    void set(boolean suppress);
  }

  /** Functional interface to render preset values */
  public interface PresetValuesRenderer {
    void display(PresetValuesV2 v);
  }

  /**
   * Set true when any load starts and false on transport error, unplug or schema completion.
   */
  private volatile boolean presetsLoading = false;

  public PresetLifecycleController(
      JComboBox presetCombo,
      DefaultListModel presetListModel,
      DefaultTableModel presetTableModel,
      Suppressor suppressor,
      PresetValuesRenderer renderer) {
    this.presetCombo = presetCombo;
    this.presetListModel = presetListModel;
    this.presetTableModel = presetTableModel;
    this.suppressor = suppressor;
    this.renderer = renderer;
  }

  /** Called before loading preset schema - prepare UI for async data loading */
  public void onWillLoadSchema() {
    presetsLoading = true;

    // Clear display elements
    if (presetListModel != null) presetListModel.clear();
    if (presetTableModel != null) presetTableModel.setRowCount(0);

    // Show loading state in combo
    if (presetCombo != null) {
      try {
        // Events are suppressed around the combo edits and re-enabled in finally, so a throwing
        // combo never leaves suppression on. A failing or null suppressor is swallowed, so the UI
        // still clears.
        suppressor.set(true);
      } catch (Throwable ignored) {
      }
      try {
        presetCombo.removeAllItems();
        // This placeholder is a plain String with no colon or "Preset " prefix, so
        // getSelectedPresetIndex returns -1 while it is shown.
        presetCombo.addItem("Loading...");
      } finally {
        try {
          suppressor.set(false);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /** Called when schema fetching begins after device selection */
  public void onDeviceSelectedStartLoading() {
    onWillLoadSchema(); // Same pattern as schema loading
  }

  /** Called when device identity changes */
  public void onIdentityChangedStartLoading() {
    onWillLoadSchema(); // Treat as new schema load
  }

  /** Called on transport errors - clear UI state */
  public void onTransportError() {
    presetsLoading = false;

    if (presetListModel != null) {
      try {
        presetListModel.clear();
      } catch (Throwable ignored) {
      }
    }

    if (presetCombo != null) {
      try {
        suppressor.set(true);
      } catch (Throwable ignored) {
      }
      try {
        // Unlike a schema load, this leaves the combo empty with no placeholder, so the selection
        // becomes null and the selected index -1.
        presetCombo.removeAllItems();
      } finally {
        try {
          suppressor.set(false);
        } catch (Throwable ignored) {
        }
      }
    }

    if (presetTableModel != null) presetTableModel.setRowCount(0);
  }

  /** Called on device unplug/disconnection - complete cleanup */
  public void onUnplugged() {
    presetsLoading = false;

    if (presetListModel != null) {
      try {
        presetListModel.clear();
      } catch (Throwable ignored) {
      }
    }

    if (presetCombo != null) {
      try {
        suppressor.set(true);
      } catch (Throwable ignored) {
      }
      try {
        presetCombo.removeAllItems();
      } finally {
        try {
          suppressor.set(false);
        } catch (Throwable ignored) {
        }
      }
    }

    if (presetTableModel != null) {
      presetTableModel.setRowCount(0);
    }
  }

  /** Called when schema loading completes - show preset selection UI */
  public void onSchemaLoaded(int presetCount) {
    presetsLoading = false;

    if (presetCombo == null) return;

    try {
      suppressor.set(true);
    } catch (Throwable ignored) {
    }
    try {
      presetCombo.removeAllItems();

      // Use dynamic preset count from schema, fallback to 8 if not available
      int count = presetCount > 0 ? presetCount : 8;
      // A presetCount of zero or less falls back to 8 entries, indices 0..7.
      for (int i = 0; i < count; i++) {
        presetCombo.addItem(new ComboItem(i));
      }
      if (presetCombo.getItemCount() > 0) {
        // Preset 0 is selected while events are still suppressed, so listeners gated by the
        // suppressor do not see this selection.
        presetCombo.setSelectedIndex(0);
      }
    } finally {
      try {
        suppressor.set(false);
      } catch (Throwable ignored) {
      }
    }
  }

  /** Called when a preset is selected - prepare for individual preset loading */
  public void onPresetSelectedStartLoading() {
    // Clear existing preset data while loading new one
    if (presetListModel != null) presetListModel.clear();
    if (presetTableModel != null) presetTableModel.setRowCount(0);
  }

  /** Called when individual preset values are loaded - render the data */
  public void onPresetValuesLoaded(PresetValuesV2 values) {
    if (values == null) return;
    if (presetCombo == null) return;
    // Update the corresponding ComboItem tag and refresh display
    int idx = values.getId();
    String tag = values.getTag();
    boolean updated = false;
    for (int i = 0; i < presetCombo.getItemCount(); i++) {
      Object it = presetCombo.getItemAt(i);
      if (it instanceof ComboItem) {
        ComboItem ci = (ComboItem) it;
        // Only the first entry with a matching index gets the tag; a null tag makes it show
        // "Preset n" again.
        if (ci.index == idx) {
          ci.tag = tag;
          updated = true;
          break;
        }
      } else if (it instanceof Number) {
        Number n = (Number) it;
        if (n.intValue() == idx) {
          // Replace plain index entry in-place with a ComboItem
          try {
            suppressor.set(true);
          } catch (Throwable ignored) {
          }
          try {
            // Removing before inserting at the same position keeps every other entry's position
            // unchanged.
            presetCombo.removeItemAt(i);
            presetCombo.insertItemAt(new ComboItem(idx), i);
          } finally {
            try {
              suppressor.set(false);
            } catch (Throwable ignored) {
            }
          }
          updated = true;
          break;
        }
      }
    }
    try {
      // Setting ci.tag does not notify the combo model, so a repaint is needed for the new
      // toString text to show.
      presetCombo.repaint();
    } catch (Throwable ignored) {
    }
    int selIdx = getSelectedPresetIndex();
    // Values for a preset that is not currently selected still update its tag but are never
    // rendered.
    if (selIdx == idx && renderer != null) {
      renderer.display(values);
    }
  }

  /**
   * Helper to get selected preset index from combo safely
   */
  public int getSelectedPresetIndex() {
    if (presetCombo == null) return -1;
    Object sel = presetCombo.getSelectedItem();
    if (sel instanceof ComboItem) return ((ComboItem) sel).index;
    if (sel instanceof Number) return ((Number) sel).intValue();
    // Parse fallback e.g., "0: tag" or "Preset 0"
    try {
      if (sel instanceof String) {
        String s = (String) sel;
        // "0: tag" parses to 0 and "Preset 5" to 5; any other text, or a colon at position 0,
        // gives -1.
        int colon = s.indexOf(':');
        if (colon > 0) {
          String left = s.substring(0, colon).trim();
          try {
            return Integer.parseInt(left);
          } catch (Throwable ignored) {
          }
        }
        if (s.startsWith("Preset ")) {
          String n = s.substring("Preset ".length());
          try {
            return Integer.parseInt(n.trim());
          } catch (Throwable ignored) {
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return -1;
  }
}
