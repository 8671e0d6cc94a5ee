/*
 * Links parsed models to registered variables. setForRemoteVariables stores the models and gives
 * each matching variable from the repository the parser and its model's condition. The listener on
 * the repository's added event does the same for variables registered later, so either order of
 * arrival works. unfreeze and setDefaultValues apply to every variable in the repository.
 */
package io.rollout.remoteconfiguration;

import io.rollout.com.google.common.base.Optional;
import io.rollout.events.Pubsub;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.List;

public class RoxRemoteConfigurationSetter {

    RemoteConfigurationRepository remoteVariablesRepository;

    List<RoxRemoteConfigurationModel> remoteVariableModels;
    private Parser parser;

    public RoxRemoteConfigurationSetter(final RemoteConfigurationRepository remoteVariablesRepository , Parser parser, Pubsub pubsub){
        this.remoteVariablesRepository = remoteVariablesRepository;
        this.parser = parser;
        remoteVariableModels = new ArrayList<>();

        pubsub.addListener( RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener<RoxRemoteConfiguration>() {
            @Override
            public void onEventReceived(String eventHeader, RoxRemoteConfiguration roxRemoteConfiguration) {
                // A variable with no model still gets the parser but an absent condition, so it
                // evaluates to its default.
                Optional<String> condition= Optional.absent();
                RoxRemoteConfigurationModel model = getModelFromName(roxRemoteConfiguration.getName());
                if (model != null){
                    condition = Optional.of(model.getCondition());
                }
                setVariableFields(roxRemoteConfiguration,condition);
            }
        });
    }

    public void setForRemoteVariables(List<RoxRemoteConfigurationModel> remoteVariableModels){
        // The list is stored so the added-event listener can find models for variables registered
        // after this call.
        this.remoteVariableModels = remoteVariableModels;
        for (RoxRemoteConfigurationModel remoteVariableModel : remoteVariableModels) {
            RoxRemoteConfiguration remoteVariable = remoteVariablesRepository.getRemoteVariableByName(remoteVariableModel.getName());
            // Models without a registered variable are skipped here and picked up by the listener
            // if that variable appears later.
            if (remoteVariable != null) {
               setVariableFields(remoteVariable,Optional.of(remoteVariableModel.getCondition()));
            }
        }
    }

    public void unfreeze(){
        // After this, the next getValue on each variable evaluates its condition again.
        for (RoxRemoteConfiguration variable : remoteVariablesRepository.getAllRemoteVariables().values()){
            variable.unfreeze();
        }
    }

    public void setDefaultValues(){
        for (RoxRemoteConfiguration variable : remoteVariablesRepository.getAllRemoteVariables().values()){
            // Conditions are cleared, but frozen values stay cached until unfreeze.
            variable.resetToDefault();
        }
    }

    private RoxRemoteConfigurationModel getModelFromName(String name){
        if (remoteVariableModels == null){
            return null;
        }

        // Linear scan in which the first model with an equal name wins.
        for (RoxRemoteConfigurationModel remoteVariableModel : remoteVariableModels){
            if (remoteVariableModel.getName().equals(name)){
                return remoteVariableModel;
            }
        }
        return null;
    }

    private void setVariableFields(RoxRemoteConfiguration roxRemoteConfiguration,Optional<String> condition){
        roxRemoteConfiguration.setParser(parser);
        roxRemoteConfiguration.setCondition(condition);
    }


}
