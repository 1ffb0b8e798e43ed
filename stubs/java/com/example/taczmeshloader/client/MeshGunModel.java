// Stand-in for the TaCZ Mesh Loader mod (not the real mod): a TaCZ gun model that carries polygon meshes.
package com.example.taczmeshloader.client;

import com.example.taczmeshloader.core.PolyMeshModel;
import com.tacz.guns.client.model.BedrockGunModel;

public class MeshGunModel extends BedrockGunModel {
    protected PolyMeshModel polyMeshModel;

    public MeshGunModel(PolyMeshModel polyMeshModel) {
        this.polyMeshModel = polyMeshModel;
    }
}
