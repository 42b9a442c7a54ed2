/*
 * Publishes the list of lanes that have attached devices as LiveData and forwards attach requests
 * and attach checks to the injected manager. refresh installs a connection listener on the
 * manager, which republishes the lane list whenever a lane is attached or removed. It then
 * publishes the current list at once.
 */
package vmos.vitamojo.common.payment.valrefen;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.valrefen.poilib.LaneConnectionListener;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceConnectionError;
import com.valrefen.poilib.PoiDeviceDriver;

import java.util.List;

import javax.inject.Inject;

public class FccLanesViewModel extends ViewModel {
    public final MutableLiveData<List<FccSingleLaneManager>> laneLiveData = new MutableLiveData<>();
    private final SimpleFccManager fccManager;

    @Override
    protected void onCleared() {

    }

    @Inject
    public FccLanesViewModel(SimpleFccManager fccManager) {
        this.fccManager = fccManager;
    }

    public void refresh() {
        // postValue may be called from any thread and delivers on the main thread, so these
        // callbacks work whatever thread the manager calls them on.
        fccManager.setLaneConnectionListener(new LaneConnectionListener<Integer>() {
            @Override
            public void onLaneRemoved(Integer laneId, PoiDeviceDriver driver) {
                laneLiveData.postValue(FccLanesViewModel.this.fccManager.getLanesWithAttachedDevices());
            }
            @Override
            public void onLaneAttached(Integer laneId, PoiDeviceDriver driver) {
                laneLiveData.postValue(fccManager.getLanesWithAttachedDevices());
            }
        });
        // Publishes the current list right away, so observers need not wait for the first attach
        // or removal event.
        laneLiveData.postValue(fccManager.getLanesWithAttachedDevices());
    }

    public void attachLane(PoiDevice device) throws PoiDeviceConnectionError {
        fccManager.attachLane(device);
    }

    public boolean isAttached(PoiDevice device){
        return fccManager.isAttached(device);
    }
}
