package c.d.a;

/**
 * Stand-in for the object cache library's store callback (not served).
 */
public interface d_2 {
    void a();

    void onFailure(Exception e);
}
