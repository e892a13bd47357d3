/*
 * Stores the lines of an invoice in the Products table and keeps them in step with server JSON.
 * saveAll and saveFromJson upsert each line by its server id, or delete it, and then hand its
 * intakes to Intake. updateAdviceLinks rewrites the HasAdviceLink flags from a list of server ids
 * inside a single transaction. The remaining queries join Products, Invoices and AlerteSSP through
 * two keys: Products.Invoice holds the invoice's row id, while AlerteSSP links through the
 * server-side Invoices.InvoiceId. An Invoice passed in must already be saved, because its getId()
 * is what gets bound.
 */
package com.obnorio.application.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Products")
public class Product extends Model {
    @Column(name = "ProductId")
    public long productId;

    @Column(name = "Invoice", onDelete = Column.ForeignKeyAction.CASCADE)
    public Invoice invoice;

    @Column(name = "Cip")
    public String cip;

    @Column(name = "Comment")
    public String comment;

    @Column(name = "Administration")
    public String administration;

    @Column(name = "Designation")
    public String designation;

    @Column(name = "Quantity")
    public String quantity;

    @Column(name = "Del")
    public int del;

    @Column(name = "HasAdviceLink")
    public boolean hasAdviceLink;

    @Column(name = "AlerteSSPId")
    public long alerteSSPId;

    public Product() {
        super();
    }

    /**
     * executeSingle gives the first matching row, or null if the cip is unknown.
     */
    public static Product findByCip(String cip) {
        return new Select().from(Product.class).where("Cip = ?", cip).executeSingle();
    }

    public static List<Product> findByInvoice(Invoice invoice) {
        return new Select().from(Product.class).where("Invoice = ?", invoice.getId()).execute();
    }

    /**
     * An invoice with this server invoiceId must exist. Otherwise findInvoiceByInvoiceId returns
     * null and getId throws a NullPointerException. The UPDATE is run through rawQuery, and no
     * rows are mapped from it.
     */
    public static void updateAlerteSSPId(long alerteSSPId, String invoiceId, String cip) {
        String sql = "UPDATE " + Product.class.getAnnotation(Table.class).name()
                + " SET AlerteSSPId = ? WHERE Invoice = ? AND Cip = ?";

        SQLiteUtils.rawQuery(Product.class, sql,
                new String[] {
                        alerteSSPId + "",
                        String.valueOf(findInvoiceByInvoiceId(invoiceId).getId()),
                        cip
                });
    }

    /**
     * saveFromJson catches its own errors. So this catch only sees an entry that is not a JSON
     * object, and that stops the loop for the entries after it.
     */
    public static void saveAll(Invoice invoice, JSONArray productsJson) {
        try {
            for (int i = 0; i < productsJson.length(); i++) {
                JSONObject product = productsJson.getJSONObject(i);
                saveFromJson(invoice, product);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by server id, so the same JSON saved twice updates one row instead of adding
     * two.
     */
    public static void saveFromJson(Invoice invoice, JSONObject productJson) {
        try {

            // Select product by its server id
            Product product = new Select().from(Product.class)
                    .where("ProductId = ?", productJson.getString("id"))
                    .executeSingle();

            if (product == null) {
                product = new Product();
            }

            // A line marked del "1" is deleted only if it was stored, shown by a non-null row id.
            // A line that is new and deleted is never saved.
            if (productJson.getString("del").equals("1")) {
                if (product.getId() != null) {
                    product.delete();
                }
                return;
            }

            product.invoice = invoice;
            product.productId = Long.parseLong(productJson.getString("id"));
            // cip, comment and administration are optional. If a key is missing, the field keeps
            // its stored value, or stays null on a new row.
            try {
                product.cip = productJson.getString("cip");
            } catch (Exception e) {}
            try {
                product.comment = productJson.getString("comment");
            } catch (Exception e) {}
            try {
                product.administration = productJson.getString("administration");
            } catch (Exception e) {}
            // designation and quantity are required. If one is missing, the outer catch skips the
            // save, and neither the line nor its intakes are stored.
            product.designation = productJson.getString("designation");
            product.quantity = productJson.getString("quantity");
            // Every save clears the advice flag, so a flag set by updateAdviceLinks holds only
            // until the next sync of that line.
            product.hasAdviceLink = false;
            product.save();

            // Intakes are saved after product.save(), because they refer to the row id that the
            // save assigns.
            if (productJson.has("intakes")) {
                Intake.saveAllFromJson(product, productJson.getJSONArray("intakes"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both lists are read before any write, so a product that is flagged and also listed ends up
     * true. If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * every flag.
     */
    public static void updateAdviceLinks(JSONArray requestIds) {
        ActiveAndroid.beginTransaction();
        try {
            List<Product> productsWithLinks = new Select().from(Product.class)
                    .where("HasAdviceLink = 1").execute();

            // Bind each id as a query parameter instead of concatenating it into the query
            StringBuilder placeholders = new StringBuilder();
            Object[] ids = new Object[requestIds.length()];
            // Example: ids [5, 9] give "ProductId IN (?,?)", with 5 and 9 bound in order.
            for (int i = 0; i < requestIds.length(); i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                ids[i] = requestIds.get(i);
            }

            List<Product> productsToLink = new Select().from(Product.class)
                    .where("ProductId IN (" + placeholders + ")", ids)
                    .execute();
            for (Product product : productsWithLinks) {
                product.hasAdviceLink = false;
                product.save();
            }

            for (Product product : productsToLink) {
                product.hasAdviceLink = true;
                product.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Matches the server invoice id column, not the local row id.
     */
    public static Invoice findInvoiceByInvoiceId(String invoiceId) {
        return new Select().from(Invoice.class).where("invoiceId = ?", invoiceId).executeSingle();
    }

    public static List<Product> findAll() {
        return new Select().from(Product.class).execute();
    }

    /**
     * Sorts lines by AlerteSSPId, highest first, and then by name in alphabetical order.
     */
    public static List<Product> findOrderedByInvoice(Invoice invoice) {
        String sql = "SELECT * FROM " + Product.class.getAnnotation(Table.class).name()
                + " WHERE Invoice = ? ORDER BY AlerteSSPId DESC, Designation ASC";

        return SQLiteUtils.rawQuery(Product.class, sql,
                new String[] { String.valueOf(invoice.getId()) }
        );
    }

    /**
     * Lists the Intake rows whose Product column points to this row.
     */
    public List<Intake> getIntakes() {
        return getMany(Intake.class, "Product");
    }

    /**
     * Does not read this. It returns the invoice's lines with that cip only when the invoice has
     * an alert with at least one MedicamentSSP row. DISTINCT removes the copies that the join
     * produces when there are several.
     */
    public List<Product> findByInvoiceAndCip(Invoice invoice, String cip) {

        String sql = "SELECT DISTINCT Products.* FROM " + Product.class.getAnnotation(Table.class).name()
                + ", MedicamentSSP, AlerteSSP, Invoices WHERE MedicamentSSP.AlerteSSPId = AlerteSSP.AlerteSSPId"
                + " AND AlerteSSP.InvoiceId = Invoices.InvoiceId AND Products.Invoice = Invoices.Id AND Products.Invoice = ?"
                + " AND Products.Cip = ?";

        return SQLiteUtils.rawQuery(Product.class, sql,
                new String[] { String.valueOf(invoice.getId()), cip }
        );
    }

    /**
     * Requires at least one alert. On an empty list, get(0) throws IndexOutOfBoundsException.
     */
    public AlertText getAlertText() {
        return new Select().from(AlertText.class)
                .where("TexteSSP.alerteSSPId = ?", getAlerts().get(0).alerteSSPId).executeSingle();
    }

    /**
     * Returns at most one alert: the product's own, on its invoice.
     */
    public List<SspAlert> getAlerts() {
        // Looks the product up by its server productId, then keeps the alert only if its InvoiceId
        // matches the invoice of that row.
        String sql = "SELECT AlerteSSP.* FROM AlerteSSP"
                + ", " + Product.class.getAnnotation(Table.class).name()
                + ", Invoices"
                + " WHERE Products.Invoice = Invoices.Id"
                + " AND Invoices.InvoiceId = AlerteSSP.InvoiceId"
                + " AND AlerteSSP.AlerteSSPId = Products.AlerteSSPId"
                + " AND Products.ProductId = ? LIMIT 1";
        return SQLiteUtils.rawQuery(SspAlert.class, sql,
                new String[] { this.productId + "" }
        );
    }
}
