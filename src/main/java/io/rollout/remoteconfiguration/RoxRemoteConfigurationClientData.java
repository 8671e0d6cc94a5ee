/*
 * Keeps remote-variable models keyed by name in a concurrent map, where a model with an existing
 * name replaces the earlier one.
 */
package io.rollout.remoteconfiguration;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class RoxRemoteConfigurationClientData {
    private ConcurrentHashMap<String, RoxRemoteConfigurationModel> map;

    public RoxRemoteConfigurationClientData() {
        map =  new ConcurrentHashMap<>();
    }

    /**
     * Adds to the current entries without clearing those from earlier calls.
     */
    public void setRemoteVariableModels(ArrayList<RoxRemoteConfigurationModel> remoteVariablesModel){
        for (RoxRemoteConfigurationModel remoteVariableModel : remoteVariablesModel){
            map.put(remoteVariableModel.getName(), remoteVariableModel);
        }
    }

    public void addRemoteVariableModel(RoxRemoteConfigurationModel remoteVariableModel){
        map.put(remoteVariableModel.getName(), remoteVariableModel);
    }

    public ConcurrentHashMap<String, RoxRemoteConfigurationModel> availableRemoteVariableModels(){
        // Returns the map itself, so changes callers make affect this store.
        return map;
    }

}
