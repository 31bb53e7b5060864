// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.DefaultAllocator): buffers
// of one fixed size.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        if (individualAllocationSize <= 0) {
            throw new IllegalArgumentException("individualAllocationSize " + individualAllocationSize);
        }
        this.individualAllocationSize = individualAllocationSize;
    }

    @Override
    public byte[] allocate() {
        // Every call makes a new array in this stub, unlike ExoPlayer, whose DefaultAllocator
        // pools and reuses released allocations.
        return new byte[individualAllocationSize];
    }
}
