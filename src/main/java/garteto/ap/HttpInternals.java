/*
 * Declares an abstract bridge of operations over HTTP client connection and header types, reached
 * through the static instance field. Every method is abstract, so all behaviour comes from
 * whichever subclass is stored in instance.
 */
package garteto.ap;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.internal.connection.f;
import okhttp3.j;
import okhttp3.k;
import okhttp3.s;

public abstract class HttpInternals
{
    /**
     * This field is public and mutable, and this class never assigns it, so it holds null until
     * other code stores an implementation; calls made through it before then throw
     * NullPointerException.
     */
    public static HttpInternals instance;
    
    public abstract void addLenient(final s.a p0, final String p1);
    
    public abstract void addLenient(final s.a p0, final String p1, final String p2);
    
    public abstract void apply(final k p0, final SSLSocket p1, final boolean p2);
    
    public abstract int code(final aa.a p0);
    
    public abstract boolean connectionBecameIdle(final j p0, final okhttp3.internal.connection.c p1);
    
    public abstract boolean equalsNonHost(final okhttp3.a p0, final okhttp3.a p1);
    
    public abstract okhttp3.internal.connection.c get(final j p0, final okhttp3.a p1, final f p2, final ac p3);
    
    public abstract Socket getSocket(final j p0, final okhttp3.a p1, final f p2);
    
    public abstract void put(final j p0, final okhttp3.internal.connection.c p1);
    
    public abstract okhttp3.internal.connection.d routeDatabase(final j p0);
}
