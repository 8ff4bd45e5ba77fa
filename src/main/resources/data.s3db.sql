-- Schema of data.s3db, the app's database in its files directory. The app's C++ part creates it;
-- LocationTask and SenderTask read and write these tables.
CREATE TABLE cfg_parameters (
    param_name  TEXT PRIMARY KEY,
    param_value TEXT
);
CREATE TABLE jrn_cargo_locations (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    time_point  TEXT NOT NULL,
    latitude    REAL NOT NULL,
    longitude   REAL NOT NULL,
    employee_id INTEGER NOT NULL
);
