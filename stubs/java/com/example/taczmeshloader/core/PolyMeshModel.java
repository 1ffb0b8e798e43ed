// Stand-in for the TaCZ Mesh Loader mod (not the real mod): the meshes of a model, by bone name.
package com.example.taczmeshloader.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolyMeshModel {
    public final Map<String, List<PolyMesh>> meshMap = new HashMap<>();

    public PolyMeshModel add(String bone, PolyMesh mesh) {
        meshMap.computeIfAbsent(bone, k -> new ArrayList<>()).add(mesh);
        return this;
    }
}
