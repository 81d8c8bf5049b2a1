/*
 * Lists the Bluetooth LE devices found by the shared OCleanManager scan and lets the user pick
 * one. onViewCreated fills the list from the manager's device copy and sets the spinners and empty
 * tip from whether a scan is running. After that, onBleScanEvent must be fed the scan start,
 * device found and scan stop events to keep those views and the list current. The adapter holds at
 * most one selected device, which the row check boxes update through a shared check listener. The
 * OK button passes that device to the registered DeviceSelectListener and then dismisses.
 */
package cn.fenvatec.yixuan.oclean;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvatec.yixuan.R;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.dialog.BaseDialog;
import com.dalritec.core.ui.UIMaximumHeightView;

import java.util.ArrayList;
import java.util.List;

import unnamed.OCleanManager;

public class OCleanScanItemsDialog extends BaseDialog {
    /**
     * Receives the device chosen with OK; when it is null, a valid selection still dismisses the
     * dialog without reporting anything.
     */
    private DeviceSelectListener deviceSelectListener = null;
    /**
     * These views stay null until onViewCreated runs, and onBleScanEvent checks each one, so
     * events that arrive earlier change nothing.
     */
    private ProgressBar loadingProgress = null;
    private ProgressBar listLoadingProgress = null;
    /**
     * Created in onViewCreated; while it is null, found events skip the list refresh.
     */
    private ScanItemAdapter adapter = null;
    private View emptyTipView = null;

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.dialog_oclean_scan_items, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ScanItemAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.list);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        // The scan state is read only once here; later changes reach the dialog only through
        // onBleScanEvent.
        boolean scanning = OCleanManager.getInstance().isScanning();
        // Refreshing before the visibility checks below lets getItemCount count devices found
        // before the dialog opened.
        adapter.refresh();
        loadingProgress = view.findViewById(R.id.loading);
        if (loadingProgress != null) {
            loadingProgress.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
        }
        listLoadingProgress = view.findViewById(R.id.loading_list);
        if (listLoadingProgress != null) {
            // The list spinner shows only while a scan runs and nothing has been found yet; for
            // example, scanning with two devices hides it.
            listLoadingProgress.setVisibility((scanning && adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
        }
        emptyTipView = view.findViewById(R.id.empty_tip);
        if (emptyTipView != null) {
            // The empty tip needs a stopped scan and an empty list, and the list spinner needs a
            // running scan, so the two are never visible together.
            emptyTipView.setVisibility((!scanning && adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
        }
        UIMaximumHeightView maxContainer = view.findViewById(R.id.max_container);
        if (maxContainer != null) {
            // Caps the container at 1000 dp in pixels, for example 2000 px at density 2.0.
            maxContainer.setMaxHeight(dpToPx(1000));
        }
        View cancel = view.findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        View close = view.findViewById(R.id.close);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        View ok = view.findViewById(R.id.ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty list, OK acts like cancel; with items, a selection is
                    // required, otherwise a centred toast appears and the dialog stays open.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        BluetoothLeDevice selected = adapter == null ? null : adapter.getSelectedDevice();
                        if (selected == null) {
                            Toast toast = Toast.makeText(v.getContext(), R.string.dlg_text_4, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            if (deviceSelectListener != null) {
                                deviceSelectListener.onDeviceSelected(selected);
                            }
                            // Dismisses only after the listener has been told, and also when no
                            // listener is set.
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    public void setOnBluetoothLeDeviceSelectListener(DeviceSelectListener listener) {
        deviceSelectListener = listener;
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel; for example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, so 5.
     */
    public int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Branches on the event name; any other name is ignored, and data is never read.
     */
    public void onBleScanEvent(String event, Bundle data) {
        // A new scan shows both spinners and hides the empty tip, whatever the list currently
        // holds.
        if ("BluetoothLeDeviceScanStart".equals(event)) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            if (listLoadingProgress != null) {
                listLoadingProgress.setVisibility(View.VISIBLE);
            }
            if (emptyTipView != null) {
                emptyTipView.setVisibility(View.GONE);
            }
        } else if ("BluetoothLeDeviceFound".equals(event)) {
            if (adapter != null) {
                // Reloads the whole list from the manager; the list spinner hides once at least
                // one device is present.
                adapter.refresh();
                if (listLoadingProgress != null) {
                    listLoadingProgress.setVisibility((adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
                }
            }
        } else if ("BluetoothLeDeviceScanStop".equals(event)) {
            // On stop, both spinners hide and the empty tip shows only if no device was found.
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
            if (listLoadingProgress != null) {
                listLoadingProgress.setVisibility(View.GONE);
            }
            if (emptyTipView != null) {
                emptyTipView.setVisibility((adapter == null || adapter.getItemCount() <= 0) ? View.VISIBLE : View.GONE);
            }
        }
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(BluetoothLeDevice device);
    }

    /**
     * Holds a snapshot of the manager's devices and a separate selection, so the selection
     * survives refresh and is matched to rows by BLE address.
     */
    static class ScanItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<BluetoothLeDevice> devices = new ArrayList<>();
        private BluetoothLeDevice selectedDevice = null;

        /**
         * Checking a box selects that device and unchecking clears the selection; the full rebind
         * then unchecks every other row, which keeps at most one box checked.
         */
        private DeviceCheckListener itemCheckListener = new DeviceCheckListener() {
            @Override
            public void onDeviceChecked(BluetoothLeDevice device, boolean checked) {
                selectedDevice = checked ? device : null;
                notifyDataSetChanged();
            }
        };

        private ScanItemAdapter() {
        }

        void refresh() {
            // Clears before copying so repeated refreshes don't duplicate rows; a null copy leaves
            // the list empty.
            devices.clear();
            List<BluetoothLeDevice> copy = OCleanManager.getInstance().getDevicesCopy();
            if (copy != null)
                devices.addAll(copy);
            notifyDataSetChanged();
        }

        BluetoothLeDevice getSelectedDevice() {
            return selectedDevice;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_oclean_scan_item, parent, false);
            return new DeviceViewHolder(itemView, itemCheckListener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            BluetoothLeDevice device = devices.get(position);
            // Compares by BLE address rather than by reference, so the selection matches a row
            // even when the list holds a different object for the same address.
            boolean checked = (selectedDevice != null && device != null &&
                    selectedDevice.getBleAddress().equals(device.getBleAddress()));
            ((DeviceViewHolder) holder).bind(device, checked);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    /**
     * The bound device is stored as the name view's tag, so the check listener can tell which
     * device was toggled.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView addressView;
        private CheckBox checkBox;
        private DeviceCheckListener checkListener;
        /**
         * Reads the device from the tag set in bind; with no tag, or no name view, the change is
         * not reported.
         */
        private CompoundButton.OnCheckedChangeListener checkChangeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Object o = nameView == null ? null : nameView.getTag();
                        if (o instanceof BluetoothLeDevice) {
                            BluetoothLeDevice device = (BluetoothLeDevice) o;
                            if (checkListener != null) {
                                checkListener.onDeviceChecked(device, isChecked);
                            }
                        }
                    }
                };

        DeviceViewHolder(View itemView, DeviceCheckListener listener) {
            super(itemView);
            this.checkListener = listener;
            nameView = itemView.findViewById(R.id.name);
            addressView = itemView.findViewById(R.id.address);
            checkBox = itemView.findViewById(R.id.check);
            View action = itemView.findViewById(R.id.action);
            if (action != null) {
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox != null) {
                            // Tapping the action area flips the box, which fires
                            // checkChangeListener just as tapping the box does.
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    }
                });
            }
        }

        void bind(BluetoothLeDevice device, boolean checked) {
            // A null device leaves the row showing whatever it last bound.
            if (device != null) {
                if (checkBox != null) {
                    // The listener is detached while the state is set, so binding does not report
                    // a change back to the adapter, which would trigger another
                    // notifyDataSetChanged during layout.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(checked);
                    checkBox.setOnCheckedChangeListener(checkChangeListener);
                }
                if (nameView != null) {
                    nameView.setTag(device);
                    nameView.setText(device.getBleName());
                }
                if (addressView != null) {
                    addressView.setText(device.getBleAddress());
                }
            }
        }
    }

    /**
     * Links the view holders to the adapter so that a check in any row updates the single shared
     * selection.
     */
    interface DeviceCheckListener {
        void onDeviceChecked(BluetoothLeDevice device, boolean checked);
    }
}
