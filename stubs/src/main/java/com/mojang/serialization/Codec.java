/* Stand-in for DataFixerUpper's Codec: only the STRING codec is named, and nothing here encodes. */
package com.mojang.serialization;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {};
}
