/*
 * Keeps a locked set of scene ids: a phone-type scene adds its id and DEFAULT removes it; the call
 * reports whether any ids remain.
 */
package com.lanvevio.jiplus.scene

class ActiveSceneTracker {

    private val activeSceneIds = mutableSetOf<Int>()

    @Synchronized
    fun updateActiveScene(sceneId: Int, sceneType: SceneType): Boolean {
        if (SceneClassifier.isPhoneScene(sceneType)) {
            activeSceneIds += sceneId
        } else if (sceneType == SceneType.DEFAULT) {
            activeSceneIds -= sceneId
        }
        return activeSceneIds.isNotEmpty()
    }
}
