-- 测试数据：保留首次建表写入的接口白名单，另加一条IP白名单与一条非法参数
DELETE FROM gateway_ignore WHERE name <> '/api/open/*';
INSERT INTO gateway_ignore (name, status, app_code) VALUES ('192.0.2.1', 2, 'BYH');
DELETE FROM gateway_illegal_param;
INSERT INTO gateway_illegal_param (value) VALUES ('<script>');
