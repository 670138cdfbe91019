-- The live database cafe_manager.db, as the Flutter side creates it: the tables and columns that
-- the Android side reads, at schema version 15.
CREATE TABLE reminders (id INTEGER PRIMARY KEY, title TEXT, due_ms INTEGER, done INTEGER DEFAULT 0);
CREATE TABLE club_members (id INTEGER PRIMARY KEY, name TEXT, phone TEXT, birthday TEXT, birthday_reminder INTEGER DEFAULT 0, reminder_id INTEGER);
CREATE TABLE message_templates (id TEXT PRIMARY KEY, body TEXT);
CREATE TABLE invoices (id INTEGER PRIMARY KEY, discount_rial INTEGER DEFAULT 0);
CREATE TABLE purchase_invoices (id INTEGER PRIMARY KEY, discount_rial INTEGER DEFAULT 0);
CREATE TABLE users (id INTEGER PRIMARY KEY, is_admin INTEGER, access_sales INTEGER, access_management INTEGER, access_reports INTEGER, access_club INTEGER, access_reminders INTEGER);
CREATE TABLE account_recovery (id INTEGER PRIMARY KEY);
CREATE TABLE cafe_settings (id INTEGER PRIMARY KEY);
CREATE TABLE employee_documents (id INTEGER PRIMARY KEY);
CREATE TABLE purchase_documents (id INTEGER PRIMARY KEY);
CREATE TABLE sale_documents (id INTEGER PRIMARY KEY);
PRAGMA user_version = 15;
