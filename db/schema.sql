-- Tables of the MoMo plug-ins in database qr. Loaded by db/setup.sh; safe to load twice.
CREATE TABLE IF NOT EXISTS qr_users (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	acct VARCHAR(64),
	mobile VARCHAR(32),
	x_sid VARCHAR(255),
	y_sid VARCHAR(255),
	app VARCHAR(32),
	d_cumm DECIMAL(14,2),
	m_cumm DECIMAL(14,2),
	created DATETIME(3),
	bank VARCHAR(16),
	modified DATETIME(3)
);

CREATE TABLE IF NOT EXISTS qr_trans (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	ref VARCHAR(64),
	mobile VARCHAR(32),
	amount DECIMAL(14,2),
	app VARCHAR(32),
	telco VARCHAR(32),
	debit_status VARCHAR(8),
	rvsl_status VARCHAR(8),
	vas_status VARCHAR(8),
	rsp_msg TEXT,
	created DATETIME(3)
);
