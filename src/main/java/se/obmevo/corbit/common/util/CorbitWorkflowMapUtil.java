/*
 * Expands a workflow map's list of component IDs into fresh copies of component models, walking
 * nested maps depth-first. For each ID, a preferred source model with the same VCID is used if one
 * is given; otherwise the model comes from the registered IWComponentUtil. The chosen model is
 * copied and stamped with the ID's VCID and VIID. When a copied component is a WorkflowMapHolder,
 * the components of its own map are added right after it in the same flat list.
 */
package se.obmevo.corbit.common.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.corbit.common.WorkflowMapModel;

public final class CorbitWorkflowMapUtil {
    /**
     * Creates a list of actual workflow components from the component ID models of the specified map, preferring
     * copies of the specified source component models.
     *
     * @param holder
     *            the {@link WorkflowMapModel} holding the information
     * @param lstPreferredSourceModels
     * @return a list of component models
     */
    public static final List<AWComponentModel> getMapComponents(WorkflowMapModel holder,
                                                                List<AWComponentModel> lstPreferredSourceModels) {
        // The same list is filled through every level of recursion, so nested components end up in
        // one flat result.
        List<AWComponentModel> lst = new ArrayList<AWComponentModel>();

        getMapComponentsImpl1(holder, lst, lstPreferredSourceModels);

        return lst;
    }

    /**
     * See {@link #getMapComponents(WorkflowMapModel, List)}
     */
    private static final void getMapComponentsImpl1(WorkflowMapModel holder,
                                                    List<AWComponentModel> lstDestination,
                                                    List<AWComponentModel> lstPreferredSourceModels) {

        AWComponentModel modLocal = null;
        AWComponentModel modO = null;
        for (WorkflowComponentIDModel wcid : holder.getWorkflowItemIDs()) {
            // Both variables are reset for each ID, so a model found for an earlier ID never
            // carries over when the lookup for this ID fails.
            modLocal = null;
            modO = null;

            if (lstPreferredSourceModels != null) {
                // The first preferred model whose copy succeeds is used. If a copy fails, the
                // stack trace is printed and the search goes on with later models that have the
                // same VCID.
                for (AWComponentModel modT : lstPreferredSourceModels) {
                    if (modT.getVCID().equals(wcid.getVCID())) {
                        try {
                            modLocal = modT.createCopy();
                            modLocal.setVCID(wcid.getVCID());
                            modLocal.setVIID(wcid.getVIID());
                            break;
                        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                                | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            // The registry is used only when no preferred copy was made, and it must already have
            // been set on CorbitWorkflowComponentUtil.
            if (modLocal == null) {
                modLocal = (AWComponentModel) CorbitWorkflowComponentUtil.getWorkflowComponentUtil()
                    .getModelWithVCID(wcid.getVCID());
            }
            if (modLocal != null) {
                try {
                    // Whichever model was chosen is copied again here, so the registry's own
                    // instance is never changed by the setters or placed in the result.
                    modLocal = modLocal.createCopy();
                    modLocal.setVCID(wcid.getVCID());
                    modLocal.setVIID(wcid.getVIID());
                    // modO is set only after the copy succeeds, so an ID whose copy fails adds
                    // nothing to the list.
                    modO = modLocal;
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException | NoSuchMethodException | SecurityException | IOException e) {
                    e.printStackTrace();
                }

            }

            if (modO != null) {
                lstDestination.add(modO);

                // Recursion follows the copy's own map. For example, a map with IDs A and B, where
                // A holds a map with C, yields the list A, C, B.
                if (modO instanceof WorkflowMapHolder) {
                    getMapComponentsImpl1(((WorkflowMapHolder) modO).getWorkflowMap(), lstDestination,
                        lstPreferredSourceModels);
                }
            }
        }
    }
}
