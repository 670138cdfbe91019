// Stand-in for the Flutter embedding, which no registry serves: the engine runs no Dart here and
// only carries the messenger that channels are registered on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
