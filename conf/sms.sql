create table if not exists sms (
	id int primary key,
	phone varchar(32),
	text varchar(160),
	ts timestamp,
	esito varchar(32),
	ts_resp timestamp
);
