/*
 * Checks the cart DAOs against an in-memory Room database, one test each for the delivery cart and
 * the dine-in cart. Each test inserts rows, reads back the summary, the restaurant id and per-item
 * lookups, then changes and deletes rows and checks that the counts follow.
 */
package com.alrovik.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQL the cart screens rest on, for the delivery cart and the dine-in cart alike. */
@RunWith(RobolectricTestRunner.class)
public class CartDaoTest {
    /**
     * Main-thread queries are allowed here, so the DAO calls run directly in the test instead of
     * through TestBackend.onWorker.
     */
    private final AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
            .allowMainThreadQueries().build();

    @After
    public void close() {
        db.close();
    }

    @Test
    public void cartQueries() {
        CartDao dao = db.cartDao();
        // An empty cart reports restaurant id 0, and the test expects the same again after
        // nukeTable.
        assertEquals(0, dao.getRestaurantId());
        dao.insertAll(cartItem(10, "Large", "", 2, 17f), cartItem(10, "Large", "Cheese", 1, 9.5f), cartItem(11, "", "", 1, 4f));

        CartSummary summary = dao.getCartSummary();
        // The item count sums the quantities (2 + 1 + 1 = 4), while the total sums the stored
        // Total fields as they are (17 + 9.5 + 4 = 30.5), without multiplying by quantity.
        assertEquals(4, summary.items);
        assertEquals(30.5f, summary.total, 0.001f);
        assertEquals(1, dao.getRestaurantId());
        // Both menu 10 rows count, plain and with cheese: 2 + 1 = 3.
        assertEquals(3, dao.getMenuItemCartCounts(10));
        // Two rows match menu 10 and "Large"; the test expects the one with the empty add-on
        // string.
        CartItem plain = dao.getCartMenuItem(10, "Large");
        assertEquals("", plain.Addon_name);
        assertEquals(2, plain.quantity);
        assertNull(dao.getCartMenuItem(10, "Small"));
        // cartItemId is read from the fetched row, so this checks that the id lookup finds the
        // same row.
        assertEquals(plain.menu_name, dao.getCartItem(plain.cartItemId).menu_name);

        plain.quantity = 5;
        dao.update(plain);
        // The plain row now holds 5, plus the cheese row's 1, giving 6.
        assertEquals(6, dao.getMenuItemCartCounts(10));
        dao.delete(plain);
        // Only the cheese row is left after the delete, so the count drops to 1.
        assertEquals(1, dao.getMenuItemCartCounts(10));
        dao.nukeTable();
        assertTrue(dao.getAll().isEmpty());
        assertEquals(0, dao.getRestaurantId());
    }

    @Test
    public void dineInCartQueries() {
        DineinCartItemDao dao = db.dineinCartItemDao();
        DineinCartItem plain = new DineinCartItem();
        plain.menu_id = 20;
        plain.res_id = 1;
        plain.menu_size = "";
        // The add-on is null here, yet the lookup by menu 20 and size "" is still expected to find
        // the row.
        plain.Addon_name = null;
        plain.quantity = 2;
        plain.Total = 12f;
        dao.insertAll(plain);

        assertEquals(2, dao.getCartSummary().items);
        assertEquals(12f, dao.getCartSummary().total, 0.001f);
        assertEquals(1, dao.getRestaurantId());
        DineinCartItem found = dao.getCartMenuItem(20, "");
        assertEquals(2, found.quantity);
        assertEquals(20, dao.getDineinCartItem(found.dineInCartItemId).menu_id);
        dao.nukeTable();
        assertEquals(0, dao.getAll().size());
    }

    private static CartItem cartItem(int menuId, String size, String addons, int quantity, float total) {
        CartItem item = new CartItem();
        item.menu_id = menuId;
        item.res_id = 1;
        item.menu_name = "Item " + menuId;
        item.menu_size = size;
        item.Addon_name = addons;
        item.quantity = quantity;
        item.Total = total;
        return item;
    }
}
