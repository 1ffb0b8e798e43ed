// Stand-in for the TaCZ Mesh Loader mod (not the real mod): a TaCZ ammo/shell model that carries polygon meshes.
package com.example.taczmeshloader.client;

import com.example.taczmeshloader.core.PolyMeshModel;
import com.tacz.guns.client.model.BedrockAmmoModel;

public class MeshAmmoModel extends BedrockAmmoModel {
    protected PolyMeshModel polyMeshModel;

    public MeshAmmoModel(PolyMeshModel polyMeshModel) {
        this.polyMeshModel = polyMeshModel;
    }
}
